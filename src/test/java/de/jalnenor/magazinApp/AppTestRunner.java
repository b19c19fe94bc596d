/*
 * A Robolectric runner whose only change is to leave org.apache.http out of the packages it
 * acquires, so those classes load from the test classpath.
 */
package de.jalnenor.magazinApp;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with org.apache.http taken from httpclient 4.2.6 as on the devices the app was
 * made for: android-all holds a few old classes of that package that don't fit httpclient.
 */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// The builder starts from the default configuration, so every other setting stays as
		// Robolectric chooses.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http")
				.build();
	}
}
