/*
 * Adapter that supplies one CoverBitmap per magazine to the cover carousel. The constructor
 * decodes every cover up front, using the magazine's stored cover image when the application
 * reports that the file exists and the bundled default cover otherwise. The bitmaps live in a
 * separate list indexed like the magazine list, and getItem and getCount read that list and the
 * magazines instead of ArrayAdapter's own storage. updateBitmapForMagazineId reloads a cover after
 * its image file changes.
 */
package de.jalnenor.magazinApp.viewExtras;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ArrayAdapter;

import de.jalnenor.magazinApp.BayerApplication;
import de.jalnenor.magazinApp.R;
import de.jalnenor.magazinApp.Utilities.Utilities;
import de.jalnenor.magazinApp.data.CoverBitmap;
import de.jalnenor.magazinApp.data.Magazine;

import java.util.ArrayList;
import java.util.List;

public class CoverBitmapArrayAdapter extends ArrayAdapter<CoverBitmap>
{
	private List<CoverBitmap> coverBitmaps = new ArrayList<CoverBitmap>();

	private BayerApplication application;
	private List<Magazine> magazines;

	public CoverBitmapArrayAdapter(BayerApplication application, Context context, int textViewResourceId, List<Magazine> mags)
	{
		super(context, textViewResourceId);
		this.application = application;
		// This must be assigned before the loop below, because the loop is bounded by getCount(),
		// which reads magazines.
		this.magazines = mags;

		for (int count = 0; count < this.getCount(); count++)
		{
			Magazine mag = mags.get(count > mags.size() - 1 ? count % mags.size() : count);

			Bitmap bitmap;
			if (application.coverImageFileExists(mag))
			{
				Uri imageURI = application.getCoverImageUri(mag);
				bitmap = Utilities.getFixedBitmap(getContext(), imageURI);
			}
			else
			{
				bitmap = Utilities.getFixedBitmap(getContext(), R.drawable.cover_default);
			}

			CoverBitmap cov = new CoverBitmap(mag.getId(), bitmap);
			coverBitmaps.add(count, cov);
		}
	}

	/**
	 * Index i here is the magazine at index i of the list given to the constructor.
	 */
	@Override
	public CoverBitmap getItem(int index)
	{
		return coverBitmaps.get(index);
	}

	public void updateBitmapForMagazineId(String magazineId)
	{
		for (int i = 0; i < magazines.size(); i++)
		{
			Magazine mag = magazines.get(i);

			// The match is on the converted id, and the replacement CoverBitmap is created with
			// that passed id, not with getId(). Every magazine whose converted id matches is
			// reloaded, not just the first one.
			if (mag.getConvertedId().equals(magazineId))
			{
				Bitmap bitmap;
				if (application.coverImageFileExists(mag))
				{
					Uri imageURI = application.getCoverImageUri(mag);
					bitmap = Utilities.getFixedBitmap(getContext(), imageURI);
				}
				else
				{
					bitmap = Utilities.getFixedBitmap(getContext(), R.drawable.cover_default);
				}

				coverBitmaps.set(i, new CoverBitmap(magazineId, bitmap));
			}
		}
	}

	@Override
	public int getCount()
	{
		return magazines.size();
	}
}
