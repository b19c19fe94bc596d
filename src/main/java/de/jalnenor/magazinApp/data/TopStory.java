/*
 * Reads a top story configuration from an XML file when constructed and exposes the parsed values
 * through getters; there are no setters, so parsing is the only writer. The constructor stores the
 * path and calls parseConfig, which scans the root element's direct children and fills each field
 * by element name. It sets the video name and frame rate, the portrait file, the menu file and
 * geometry, the proxy image name and scale, and two scrub background paths. It also builds a list
 * of TopStoryItem objects from each item's start, end, rect and event children. A missing file or
 * a caught parser error leaves the remaining fields at their Java defaults.
 */
package de.jalnenor.magazinApp.data;

import android.graphics.Point;
import android.util.Log;

import de.jalnenor.magazinApp.TopStoryActivity;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TopStory implements Serializable
{
    /**
     * Fixed serialization id; changing it makes instances serialized earlier fail to deserialize
     * with InvalidClassException.
     */
    private static final long serialVersionUID = 2048568833534101742L;

    /**
     * The log tag is the activity class's simple name, so this class's errors show up under that
     * activity's tag.
     */
    private static final String       LOGGER                                 = TopStoryActivity.class.getSimpleName();
    
    /**
     * Names matched against the XML. Element names are compared ignoring case, except item, which
     * must match exactly; attribute names go through getNamedItem, which is case-sensitive.
     */
    private static final String TOP_STORY_CONFIG_ELEMENT_FILE = "file";
    private static final String TOP_STORY_CONFIG_ELEMENT_PROXY_IMAGE = "proxyImage";
    private static final String TOP_STORY_CONFIG_ELEMENT_MENU = "menu";
    private static final String TOP_STORY_CONFIG_ELEMENT_PORTRAIT = "portrait";
    private static final String TOP_STORY_CONFIG_ELEMENT_START = "start";
    private static final String TOP_STORY_CONFIG_ELEMENT_END = "end";
    private static final String TOP_STORY_CONFIG_ELEMENT_ITEMS = "items";
    private static final String TOP_STORY_CONFIG_ELEMENT_ITEM = "item";
    private static final String TOP_STORY_CONFIG_ELEMENT_RECT = "rect";
    private static final String TOP_STORY_CONFIG_ELEMENT_EVENT = "event";
    private static final String TOP_STORY_CONFIG_ELEMENT_SCRUB_BACKGROUND = "scrubBackground";
    private static final String TOP_STORY_CONFIG_ATTRIBUTE_NAME = "name";
    private static final String TOP_STORY_CONFIG_ATTRIBUTE_FPS = "fps";
    private static final String TOP_STORY_CONFIG_ATTRIBUTE_FILE = "file";
    private static final String TOP_STORY_CONFIG_ATTRIBUTE_SCALE = "scale";
    private static final String TOP_STORY_CONFIG_ATTRIBUTE_WIDTH = "width";
    private static final String TOP_STORY_CONFIG_ATTRIBUTE_HEIGHT = "height";
    private static final String TOP_STORY_CONFIG_ATTRIBUTE_TOP = "top";
    private static final String TOP_STORY_CONFIG_ATTRIBUTE_LEFT = "left";
    private static final String TOP_STORY_CONFIG_ATTRIBUTE_EXPANDED_WIDTH = "expandedWidth";
    private static final String TOP_STORY_CONFIG_ATTRIBUTE_EXPANDED_HEIGHT = "expandedHeight";
    private static final String TOP_STORY_CONFIG_ATTRIBUTE_FRAME = "frame";
    private static final String TOP_STORY_CONFIG_ATTRIBUTE_ACTION = "action";
    /**
     * The scrubBackground element's path attribute fills scrubBackground1024 and its path1280x60
     * attribute fills scrubBackground1280; both attributes must be present.
     */
    private static final String TOP_STORY_CONFIG_ATTRIBUTE_PATH_1024 = "path";
    private static final String TOP_STORY_CONFIG_ATTRIBUTE_PATH_1280 = "path1280x60";
    /**
     * Read only from an item's event element, as the width and height of the webview rectangle;
     * that rectangle's top and left come from the same top and left attributes as the overlay
     * rectangle.
     */
    private static final String TOP_STORY_CONFIG_ATTRIBUTE_OVERLAY_WIDTH = "androidOverlayWidth";
    private static final String TOP_STORY_CONFIG_ATTRIBUTE_OVERLAY_HEIGHT = "androidOverlayHeight";
    private static final String TOP_STORY_CONFIG_ATTRIBUTE_AUTOPLAY = "autoplay";
    private static final String TOP_STORY_CONFIG_ATTRIBUTE_IS_TEXTLAYER = "androidTextlayer";

    /**
     * Filled in document order by parseConfig and created here, so a newly constructed story never
     * returns a null list. It stays empty when the file is missing, has no items element, or fails
     * to parse before the first item.
     */
    private ArrayList<TopStoryItem> topStoryItems = new ArrayList<TopStoryItem>();

    private String configFilePath;

    private String configVideoName;
    private String scrubBackground1024;
    private String scrubBackground1280;
    /**
     * Frames per second from the file element's fps attribute; stays 0 when no file element is
     * read.
     */
    private int configFps;

    private String configPortraitFile;
    private String configMenuFile;
    /**
     * Menu geometry, read as decimal integers from the menu element; all of these stay 0 without a
     * menu element.
     */
    private int    configMenuWidth;
    private int    configMenuHeight;
    private int    configMenuTop;
    private int    configMenuLeft;
    private int    configMenuExpandedWidth;
    private int    configMenuExpandedHeight;
    private String configProxyImageName;
    private float  configProxyImageScale;

    /**
     * Parses synchronously, so construction does file and XML work on the calling thread. A
     * missing path gives an object with null strings, zero numbers and no items. A missing
     * attribute or a non-numeric number makes the constructor throw, because parseConfig does not
     * catch NullPointerException or NumberFormatException.
     */
    public TopStory(String configFilePath)
    {
        super();

        this.configFilePath = configFilePath;

        parseConfig(this.configFilePath);
    }

    private void parseConfig(String configPath)
    {

        File storyFile = new File(configPath);
        // A missing file is skipped silently, with nothing logged and no exception.
        if(storyFile.exists())
        {
            // Default factory settings apply, so the parser is not namespace-aware and getNodeName
            // returns each tag as written, prefix included.
            DocumentBuilderFactory storyConfigFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder storyConfigBuilder;

            try
            {
                storyConfigBuilder = storyConfigFactory.newDocumentBuilder();

                Document storyDoc = storyConfigBuilder.parse(storyFile);

                Element root = storyDoc.getDocumentElement();

                // Only the root's direct children are examined here. Text, whitespace and comment
                // nodes also appear in this list, named #text or #comment, and match none of the
                // branches.
                NodeList storyChilds = root.getChildNodes();

                String nodeName;
                Node curNode;
                for(int i = 0; i < storyChilds.getLength(); i++)
                {
                    curNode = storyChilds.item(i);
                    nodeName = curNode.getNodeName();

                    // The branches are independent, so child elements may appear in any order; if
                    // one repeats, the later occurrence overwrites the earlier values.
                    if(nodeName.equalsIgnoreCase(TOP_STORY_CONFIG_ELEMENT_FILE))
                    {
                        NamedNodeMap attributes = curNode.getAttributes();
                        // getNamedItem returns null for a missing attribute, so getNodeValue then
                        // throws NullPointerException. Like the NumberFormatException from a
                        // non-numeric fps, it is not caught below and leaves the constructor.
                        configVideoName = attributes.getNamedItem(TOP_STORY_CONFIG_ATTRIBUTE_NAME).getNodeValue();
                        configFps = Integer.parseInt(attributes.getNamedItem(TOP_STORY_CONFIG_ATTRIBUTE_FPS).getNodeValue());
                    }
                    else if(nodeName.equalsIgnoreCase(TOP_STORY_CONFIG_ELEMENT_PORTRAIT))
                    {
                        configPortraitFile = curNode.getAttributes().getNamedItem(TOP_STORY_CONFIG_ATTRIBUTE_FILE).getNodeValue();
                    }
                    else if(nodeName.equalsIgnoreCase(TOP_STORY_CONFIG_ELEMENT_MENU))
                    {
                        NamedNodeMap attributes = curNode.getAttributes();
                        configMenuFile = attributes.getNamedItem(TOP_STORY_CONFIG_ATTRIBUTE_FILE).getNodeValue();
                        // Each value must be a plain decimal integer: "120" or "-5" parse, while
                        // "120px" or "12.5" throw NumberFormatException.
                        configMenuWidth = Integer.parseInt(attributes.getNamedItem(TOP_STORY_CONFIG_ATTRIBUTE_WIDTH).getNodeValue());
                        configMenuHeight = Integer.parseInt(attributes.getNamedItem(TOP_STORY_CONFIG_ATTRIBUTE_HEIGHT).getNodeValue());
                        configMenuTop = Integer.parseInt(attributes.getNamedItem(TOP_STORY_CONFIG_ATTRIBUTE_TOP).getNodeValue());
                        configMenuLeft = Integer.parseInt(attributes.getNamedItem(TOP_STORY_CONFIG_ATTRIBUTE_LEFT).getNodeValue());
                        configMenuExpandedWidth = Integer.parseInt(attributes.getNamedItem(TOP_STORY_CONFIG_ATTRIBUTE_EXPANDED_WIDTH).getNodeValue());
                        configMenuExpandedHeight = Integer.parseInt(attributes.getNamedItem(TOP_STORY_CONFIG_ATTRIBUTE_EXPANDED_HEIGHT).getNodeValue());
                    }
                    else if(nodeName.equalsIgnoreCase(TOP_STORY_CONFIG_ELEMENT_PROXY_IMAGE))
                    {
                        NamedNodeMap attributes = curNode.getAttributes();
                        configProxyImageName = attributes.getNamedItem(TOP_STORY_CONFIG_ATTRIBUTE_NAME).getNodeValue();
                        // Float.parseFloat accepts forms such as "0.5", "2" or "1e-1", giving
                        // 0.5f, 2.0f and 0.1f.
                        configProxyImageScale = Float.parseFloat(attributes.getNamedItem(TOP_STORY_CONFIG_ATTRIBUTE_SCALE).getNodeValue());
                    }
                    else if(nodeName.equalsIgnoreCase(TOP_STORY_CONFIG_ELEMENT_SCRUB_BACKGROUND))
                    {
                        NamedNodeMap attributes = curNode.getAttributes();
                        scrubBackground1024 = attributes.getNamedItem(TOP_STORY_CONFIG_ATTRIBUTE_PATH_1024).getNodeValue();
                        scrubBackground1280 = attributes.getNamedItem(TOP_STORY_CONFIG_ATTRIBUTE_PATH_1280).getNodeValue();
                    }
                    else if(nodeName.equalsIgnoreCase(TOP_STORY_CONFIG_ELEMENT_ITEMS))
                    {
                        // Every items element at root level adds its item children to the same
                        // list, so two items elements append in document order.
                        NodeList items = curNode.getChildNodes();

                        for(int j = 0; j < items.getLength(); j++)
                        {
                            Node item = items.item(j);
                            // This is an exact, case-sensitive match, unlike the other elements,
                            // so an <Item> or <ITEM> child is skipped.
                            if(TOP_STORY_CONFIG_ELEMENT_ITEM.equals(item.getNodeName()))
                            {
                                TopStoryItem topStoryItem = new TopStoryItem();

                                NodeList itemNodes = item.getChildNodes();
                                Node currentItemNode;
                                String nodeNameItem;

                                // Children are applied in order, so a repeated start, end, rect or
                                // event child overwrites the earlier one, and a missing child
                                // leaves that setter uncalled.
                                for(int k = 0; k < itemNodes.getLength(); k++)
                                {
                                    currentItemNode = itemNodes.item(k);
                                    nodeNameItem = currentItemNode.getNodeName();

                                    if(nodeNameItem.equalsIgnoreCase(TOP_STORY_CONFIG_ELEMENT_START) ||
                                       nodeNameItem.equalsIgnoreCase(TOP_STORY_CONFIG_ELEMENT_END))
                                    {
                                        NamedNodeMap attributes = currentItemNode.getAttributes();

                                        // start and end share this parsing, and Point takes x then
                                        // y, so left becomes x and top becomes y. For example,
                                        // <start frame="12" left="40" top="100"/> sets start
                                        // position (40, 100) and start frame 12.
                                        int curFrame = Integer.parseInt(attributes.getNamedItem(TOP_STORY_CONFIG_ATTRIBUTE_FRAME).getNodeValue());
                                        Point itemPoint = new Point(Integer.parseInt(attributes.getNamedItem(TOP_STORY_CONFIG_ATTRIBUTE_LEFT).getNodeValue()),
                                                               Integer.parseInt(attributes.getNamedItem(TOP_STORY_CONFIG_ATTRIBUTE_TOP).getNodeValue()));

                                        // The second name check picks which pair of setters gets
                                        // the shared values; anything reaching this block that is
                                        // not start is end.
                                        if(nodeNameItem.equalsIgnoreCase(TOP_STORY_CONFIG_ELEMENT_START))
                                        {
                                            topStoryItem.setStartPosition(itemPoint);
                                            topStoryItem.setStartFrame(curFrame);
                                        }
                                        else
                                        {
                                            topStoryItem.setEndPosition(itemPoint);
                                            topStoryItem.setEndFrame(curFrame);
                                        }
                                    }
                                    else if(nodeNameItem.equalsIgnoreCase(TOP_STORY_CONFIG_ELEMENT_RECT))
                                    {
                                        NamedNodeMap attributes = currentItemNode.getAttributes();
                                        // rect yields an OverlaySize from its width and height
                                        // attributes only.
                                        topStoryItem.setSize(new OverlaySize(Integer.parseInt(attributes.getNamedItem(TOP_STORY_CONFIG_ATTRIBUTE_WIDTH).getNodeValue()),
                                                                           Integer.parseInt(attributes.getNamedItem(TOP_STORY_CONFIG_ATTRIBUTE_HEIGHT).getNodeValue())));
                                    }
                                    else if(nodeNameItem.equalsIgnoreCase(TOP_STORY_CONFIG_ELEMENT_EVENT))
                                    {
                                        NamedNodeMap attributes = currentItemNode.getAttributes();
                                        topStoryItem.setEventAction(attributes.getNamedItem(TOP_STORY_CONFIG_ATTRIBUTE_ACTION).getNodeValue());
                                        topStoryItem.setFilePath(attributes.getNamedItem(TOP_STORY_CONFIG_ATTRIBUTE_FILE).getNodeValue());
                                        
                                        // Both rectangles receive top, left, width and height in
                                        // that order and share top and left; only the width and
                                        // height differ. For example, top=10 left=20 width=300
                                        // height=200 androidOverlayWidth=320
                                        // androidOverlayHeight=240 gives an overlay rect of (10,
                                        // 20, 300, 200) and a webview rect of (10, 20, 320, 240).
                                        topStoryItem.setOverlayRect(new OverlayRect(Integer.parseInt(attributes.getNamedItem(TOP_STORY_CONFIG_ATTRIBUTE_TOP).getNodeValue()), 
                                                Integer.parseInt(attributes.getNamedItem(TOP_STORY_CONFIG_ATTRIBUTE_LEFT).getNodeValue()), 
                                                Integer.parseInt(attributes.getNamedItem(TOP_STORY_CONFIG_ATTRIBUTE_WIDTH).getNodeValue()), 
                                                Integer.parseInt(attributes.getNamedItem(TOP_STORY_CONFIG_ATTRIBUTE_HEIGHT).getNodeValue()))); 
                                        
                                        topStoryItem.setWebviewRect(new OverlayRect(Integer.parseInt(attributes.getNamedItem(TOP_STORY_CONFIG_ATTRIBUTE_TOP).getNodeValue()), 
                                                Integer.parseInt(attributes.getNamedItem(TOP_STORY_CONFIG_ATTRIBUTE_LEFT).getNodeValue()), 
                                                Integer.parseInt(attributes.getNamedItem(TOP_STORY_CONFIG_ATTRIBUTE_OVERLAY_WIDTH).getNodeValue()), 
                                                Integer.parseInt(attributes.getNamedItem(TOP_STORY_CONFIG_ATTRIBUTE_OVERLAY_HEIGHT).getNodeValue()))); 
                                        
                                        // Boolean.parseBoolean returns true only for "true" in any
                                        // letter case, and "yes", "1" or an empty value give
                                        // false. The attribute itself must exist, or the null from
                                        // getNamedItem causes a NullPointerException.
                                        topStoryItem.setAutoplay(Boolean.parseBoolean(attributes.getNamedItem(TOP_STORY_CONFIG_ATTRIBUTE_AUTOPLAY).getNodeValue()));
                                        
                                        topStoryItem.setTextLayer(Boolean.parseBoolean(attributes.getNamedItem(TOP_STORY_CONFIG_ATTRIBUTE_IS_TEXTLAYER).getNodeValue()));
                                    }
                                }

                                // The item is added even when none of its children matched, so the
                                // list can hold items that no setter touched.
                                topStoryItems.add(topStoryItem);
                            }
                        }
                    }
                }
            }
            catch(ParserConfigurationException e)
            {
                // All three handlers log the message under LOGGER and end parsing. Fields and
                // items set before the failure keep their values, so a partly filled object can
                // result.
                Log.e(LOGGER, e.getLocalizedMessage());
            }
            catch(SAXException e)
            {
                Log.e(LOGGER, e.getLocalizedMessage());
            }
            catch(IOException e)
            {
                Log.e(LOGGER, e.getLocalizedMessage());
            }
        }
    }

    /*******************************************
     * Getter
     *******************************************/

    public String getConfigFilePath()
    {
        return configFilePath;
    }

    public String getConfigVideoName()
    {
        return configVideoName;
    }

    public int getConfigFps()
    {
        return configFps;
    }

    public String getConfigPortraitFile()
    {
        return configPortraitFile;
    }

    public String getConfigMenuFile()
    {
        return configMenuFile;
    }

    public int getConfigMenuWidth()
    {
        return configMenuWidth;
    }

    public int getConfigMenuHeight()
    {
        return configMenuHeight;
    }

    public int getConfigMenuTop()
    {
        return configMenuTop;
    }

    public int getConfigMenuLeft()
    {
        return configMenuLeft;
    }

    public int getConfigMenuExpandedWidth()
    {
        return configMenuExpandedWidth;
    }

    public int getConfigMenuExpandedHeight()
    {
        return configMenuExpandedHeight;
    }

    public String getConfigProxyImageName()
    {
        return configProxyImageName;
    }

    public float getConfigProxyImageScale()
    {
        return configProxyImageScale;
    }

    /**
     * Returns the internal list, not a copy, so a caller's changes alter this story's items.
     */
    public ArrayList<TopStoryItem> getTopStoryItems()
    {
        return topStoryItems;
    }
    
    public String getScrubBackground1024()
    {
        return scrubBackground1024;
    }

    public String getScrubBackground1280()
    {
        return scrubBackground1280;
    }
}
