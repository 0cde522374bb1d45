package com.welronix.system.layout;

import com.welronix.system.ResourceLoader;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.PropertyList;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.Size;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

/**
 * A Layout object represents a class of device where an application will run.  
 * It is essentially a set of {@link Dictionary Dictionaries} (usually read from a .plist file)
 * with various information about the size of the display, the size of certain 
 * user-interface elements, and about what types of resources are available.
 * <ul>
 * <li>Each layout object has a group of <strong>properties</strong>, which is a 
 *   Dictionary that was defined by the user or the programmer.  These may
 *   represent anything and the application should read them as appropriate. 
 *   They may be different for each layout in the .plist file.</li> 
 *   
 *  <li>Each layout has a group of <strong>resources</strong>, which is a 
 *    Dictionary describing some resources that might theoretically be used.</li> 
 *    
 * <li>The {@link #getBuild()} method returns the contents of a build.plist file.</li>
 * </ul>
 * 
 * <p>Initially the first layout in the file is active.  To choose a different one, call
 * {@link #selectLayoutForScreenSize(Size, Size, Size)} or {@link #selectLayout(LayoutSelector)}.
 * 
 * <p>With {@link #selectLayoutForScreenSize(Size, Size, Size)} the layouts are first tested for
 * compatibility.  To be compatible, the minW and minH entries must be no greater than the
 * screen size (if not specified, they are equal to the w and h entries).  Each compatible
 * layout is scored based on how much empty space it would have.
 * In the case of a tie, the layout that comes earlier in the .plist file is chosen.
 */

public class Layout
{
    /**
     * Set from the active layout's "groupinfo.imageScale" each time a different layout becomes
     * active, so it follows whichever Layout instance switched last. Values of zero or below are
     * replaced by 1.
     */
    public static float DEFAULT_IMAGE_SCALE = 1.0f;
    
    private static Dictionary buildInfo;
    private static Layout defaultLayout;
    /**
     * Read only when the no-argument constructor runs. The static initializer builds the default
     * layout during class initialization, which happens before setLayoutName can run.
     */
    private static String layoutName = "layout";
    public static void setLayoutName (String name) {
        layoutName = name;
    }
    
    static {
        InputStream buildPlistFile = null;
        // The build file is read before the default layout is built, because that constructor
        // copies buildInfo into every group under "build".
        buildPlistFile = ResourceLoader.getInstance().loadLocalAsset("/build.plist");
        
        try {
            PropertyList propertyList = new PropertyList(buildPlistFile);
            buildInfo = (Dictionary)propertyList.getRootObject();
        } catch (Exception e) {
            // On failure buildInfo stays null. getBuild then returns null, and getBuildName will
            // throw.
            Log.tagE("Layout", "Illegal or missing build file.  No build information will be available.", e);
        }

        if(buildPlistFile != null) try {
            buildPlistFile.close();
        } catch (IOException e) {
            //assume we closed it correctly, if not oh well
        }

        // If the layout file is missing or invalid, the fallback holds one empty group, so the
        // static accessors still return non-null empty dictionaries.
        try {
            defaultLayout = new Layout();
        } catch (Exception e) {
            Log.tagE("Layout", "Illegal or missing layout file.  No build information will be available.", e);
            defaultLayout = new Layout(new Dictionary[]{new Dictionary()});
        }
    }
    
    public interface LayoutSelector {
        /**
         * @param layout a groupinfo dictionary
         * @return an object that represents how well this layout fits the current criteria.
         * The object will be passed to layoutBetterThanLayout to help pick the best one.
         * If the layout is invalid, return null.
         */
        public Object validateLayout(Dictionary layout);
        
        /**
         * Determines if the first layout is better than the second.  Since this method may be
         * called more than once, it is prudent to cache the expensive part of the comparison in
         * the object returned by validateLayout (for example, the layout score for best fit).
         * @param layoutScore1 the result of calling validateLayout for the layout to be tested.
         * @param layoutScore2 the result of calling validateLayout for the best layout so far.
         * @return true if the first layout is better than the second.
         */
        public boolean layoutBetterThanLayout(Object layoutScore1, Object layoutScore2);
    }
    
    private Dictionary[] groups;
    private Dictionary wrappedDictionary; // the active layout group
    
    private Dictionary properties;
    private Dictionary resources;
    
    /*
     * filemap and metadatamap entries merged from every resource group of the active layout
     */
    private Dictionary universalFileMap;
    private Dictionary universalMetadataMap;
    
    /**
     * Loads "/<layoutName>.plist", for example "/layout.plist" by default.
     */
    protected Layout() throws IOException {
        this("/"+layoutName+".plist");
    }
    
    /**
     * Takes the array as given, without copying it. With an empty array nothing becomes active,
     * and properties and resources stay null.
     */
    protected Layout(Dictionary[] groups) {
        this.groups = groups;
        
        if (this.groups.length > 0)
            setActiveLayoutDictionary(this.groups[0]);
    }
    
    /**
     * Loads the given .plist file and reads the "groups" list of layout dictionaries
     * from its root Dictionary.
     * @param layoutPlistFileName the asset path of the layout .plist file
     * @throws IOException 
     */
    public Layout(String layoutPlistFileName) throws IOException {
        InputStream layoutPlistFile = null;
        layoutPlistFile = ResourceLoader.getInstance().loadLocalAsset(layoutPlistFileName);

        try {
            PropertyList propertyList = new PropertyList(layoutPlistFile);

            Dictionary layoutFileDict = (Dictionary)propertyList.getRootObject();
            // The root must be a Dictionary holding a "groups" list of Dictionaries. Otherwise a
            // ClassCastException or ArrayStoreException propagates.
            List layoutDicts = layoutFileDict.getList("groups");
            //must end up being a Dictionary[], ideally without copying if the list is already that size
            if(groups == null)
                groups = new Dictionary[layoutDicts.size()];

            groups = (Dictionary[])layoutDicts.toArray(groups);
        } finally {
            // Throws NullPointerException if the asset could not be opened.
            layoutPlistFile.close();
        }

        if(buildInfo != null) {
            //the build file information is in every layout
            for(int i = 0; i < groups.length; i++)
                groups[i].putDictionary("build", buildInfo);
        }

        //Set to the first layout, just in case-- we can be smarter later
        if (groups.length > 0)
            setActiveLayoutDictionary(groups[0]);
    }
    
    /**
     * Sets the current layout group specification based on the given screen size.  Layouts
     * that fit on the screen are scored by the squared amount of unused width and height,
     * and the lowest score wins.
     * 
     * @param screenSize
     * @param windowSize filled in with the recommended window size for this screen size
     * @param groupSize filled in with the size of the best group
     * @return true if successfully found a matching layout, false otherwise
     */
    public boolean selectLayoutForScreenSize(final Size screenSize, Size windowSize, Size groupSize) {
        boolean layoutFound = this.selectLayout(new LayoutSelector() {
            @Override
            public Object validateLayout(Dictionary groupInfo) {
                // Missing "w" or "h" go to getInt's default. minW and minH fall back to w and h,
                // so by default a layout must be no larger than the screen.
                int width = groupInfo.getInt("w");
                int height = groupInfo.getInt("h");
                int minWidth = groupInfo.getInt("minW", width);
                int minHeight = groupInfo.getInt("minH", height);
                
                if(minWidth <= screenSize.width && minHeight <= screenSize.height) {
                    return new LayoutInfo(Layout.this, width, height, screenSize);
                } else
                    return null;
            }

            @Override
            public boolean layoutBetterThanLayout(Object layoutScore1, Object layoutScore2) {
                LayoutInfo score1 = (LayoutInfo) layoutScore1;
                LayoutInfo score2 = (LayoutInfo) layoutScore2;
                // A strict less-than keeps the earlier layout on a tie, because findBestLayout
                // passes the best so far as the second argument.
                return score1.error < score2.error;
            }
        });
        
        if(layoutFound) {
            // Reads "groupinfo" as a Size. If that fails, the layout has already been switched but
            // false is still returned.
            Size size = wrappedDictionary.getSize("groupinfo");
            if(size == null)
                layoutFound = false;
            else {
                if(groupSize != null)
                    groupSize.set(size);
                if(windowSize != null) {
                    Dictionary groupInfo = wrappedDictionary.getDictionary("groupinfo");
                    if(groupInfo.getBoolean("fitToScreen"))
                        windowSize.set(screenSize);
                    else {
                        // The window may grow to maxW/maxH but never below the group size, and is
                        // then clamped to the screen. For example, a group of 480x320 with maxW
                        // 800 on a 1024x600 screen gives a window of 800x600.
                        int maxWidth = Math.max(groupInfo.getInt("maxW"), (int) size.width);
                        int maxHeight = Math.max(groupInfo.getInt("maxH"), (int) size.height);
                        windowSize.set(Math.min(screenSize.width, maxWidth), Math.min(screenSize.height, maxHeight));
                    }
                }
            }
        }
        return layoutFound;
    }

    /**
     * Selects a layout based on the given LayoutSelector.
     * 
     * @param selector The selector to use to find the best layout
     * @return true if successfully found a matching layout, false otherwise
     */
    public boolean selectLayout(LayoutSelector selector) {
        boolean layoutFound = true;
        Dictionary bestLayout = this.findBestLayout(selector);
        if (bestLayout != null) {
            Log.tagD("Layout", "Selected layout: %s", bestLayout.getDictionary("groupinfo").getString("name"));
            this.setActiveLayoutDictionary(bestLayout);
        } else {
            layoutFound = false;
        }

        return layoutFound;
    }

    /**
     * Every group is validated once, up front. The selector's comparison is then called only
     * between non-null results.
     */
    private Dictionary findBestLayout(LayoutSelector selector) {
        Object[] validatedLayouts = new Object[groups.length];

        for (int i = 0; i < groups.length; i++) {
            // Passing true presumably creates an empty "groupinfo" when it is absent, so the
            // selector never receives null.
            Dictionary groupInfo = groups[i].getDictionary("groupinfo", true);

            validatedLayouts[i] = selector.validateLayout(groupInfo);
        }

        int bestLayout = -1;
        for (int i = 0; i < validatedLayouts.length; i++) {
            if (validatedLayouts[i] != null) {
                // The first valid layout seeds the best choice. Later ones replace it only when
                // strictly better.
                if (bestLayout == -1) {
                    bestLayout = i;
                } else if (selector.layoutBetterThanLayout(validatedLayouts[i], validatedLayouts[bestLayout])) {
                    bestLayout = i;
                }
            }
        }

        // Returns null when no layout validates.
        return bestLayout >= 0 ? groups[bestLayout] : null;
    }

    public Dictionary[] getAvailableLayouts() {
        return groups;
    }

    /**
     * Reassigning the dictionary that is already active does nothing, which avoids rebuilding the
     * merged maps.
     */
    public void setActiveLayoutDictionary(Dictionary dictionary) {
        if (dictionary != wrappedDictionary) {
            wrappedDictionary = dictionary;
            this.properties = wrappedDictionary.getDictionary("properties", true);
            this.resources = wrappedDictionary.getDictionary("resources", true);
            // Updates the static DEFAULT_IMAGE_SCALE as a side effect of switching layouts.
            DEFAULT_IMAGE_SCALE = PropertyListFetcher.convertToFloat(wrappedDictionary.getValueForKeyPath("groupinfo.imageScale"), 1f);
            if(DEFAULT_IMAGE_SCALE <= 0)
                DEFAULT_IMAGE_SCALE = 1.0f;
            this.buildUniversalMaps();
        }
    }
    
    /**
     * The first pass sums the entry counts so the merged dictionaries can be presized. When
     * resource groups share a key, the group iterated last wins.
     */
    private void buildUniversalMaps() {
        int metadataCount = 0, fileCount = 0;
        Iterator keys = resources.keySet().iterator();
        while (keys.hasNext()) {
            String key = (String)keys.next();
            Dictionary sub = resources.getDictionary(key, false);
            // Unlike the second pass, this one dereferences filemap and metadatamap without a null
            // check. A resource group lacking either one fails here unless getDictionary's default
            // creates it.
            Dictionary filemap = sub.getDictionary("filemap");
            Dictionary metadatamap = sub.getDictionary("metadatamap");
            fileCount += filemap.size();
            metadataCount += metadatamap.size();
        }
        universalFileMap = new Dictionary(fileCount);
        universalMetadataMap = new Dictionary(metadataCount);
        keys = resources.keySet().iterator();
        while (keys.hasNext()) {
            String key = (String)keys.next();
            Dictionary sub = resources.getDictionary(key);
            Dictionary filemap = sub.getDictionary("filemap", false);
            Dictionary metadatamap = sub.getDictionary("metadatamap", false);
            if (filemap != null) {
                universalFileMap.putAll(filemap);
            }
            if (metadatamap != null) {
                universalMetadataMap.putAll(metadatamap);
            }
        }
    }

    /**
     * Every static accessor reads the default layout built during class initialization, not any
     * other instance.
     */
    public static Layout getDefaultLayout() {
        return defaultLayout;
    }
    
    public static Dictionary getDefaultProperties() {
        return defaultLayout.properties;
    }
    
    public static Dictionary getDefaultResources() {
        return defaultLayout.resources;
    }

    public static Dictionary getUniversalFileMap() {
        return defaultLayout.universalFileMap;
    }
    
    public static Dictionary getUniversalMetadataMap() {
        return defaultLayout.universalMetadataMap;
    }

    public static Dictionary getBuild() {
        return buildInfo;
    }
    
    /**
     * Gets the name of the current build, stored under the "buildname" key of the build information.
     * @param defaultValue This is what is returned if one hasn't been defined explicitly
     * @return the name of the current build.
     */
    public static String getBuildName(String defaultValue) {
        // The name is interned so that callers may compare it by identity.
        return buildInfo.getString("buildname", defaultValue).intern();
    }
}
