/*
 * Re-applies string and drawable resources to views after a layout has been inflated, by reading
 * the layout's compiled XML again. layoutParser walks the XML tags and records each recognised
 * tag's attributes in a ViewAttributeObject, following include tags into their layouts. It then
 * calls handelImages, which builds StateListDrawables from drawables named with state suffixes,
 * and handleStrings, which sets text, hints and switch labels after passing them through
 * PicoUtils.replaceKeyPhrasesWithAppInfo. menuParser sets menu titles in a similar way, matching
 * items by position. All resources come from the context held by AndroidAdapter, and
 * ResourceManager converts between resource ids and names.
 */
package com.oblezo.android.pico.resource;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.mvutil.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class LayoutManager {

    private static final String TAG = "LayoutManager";

    private Context context;

    /**
     * Inflates with no parent, so the returned view is the layout's own root.
     */
    public static View inflateAndParse(int resource) {
        return inflateAndParse(resource, null);
    }

    /**
     * With a non-null parent, LayoutInflater.inflate attaches the layout to parent and returns
     * parent itself. The parse below then runs against parent, and findViewById searches its whole
     * subtree.
     */
    public static View inflateAndParse(int resource, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) AndroidAdapter.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(resource, parent);

        layoutParser(view, resource);

        return view;

    }

    /**
     * Attribute values come from the layout resource opened as XML, not from the view tree, so
     * they are raw resource ids. The view serves only as the root for findViewById. A null view is
     * inflated here first, but that view is not returned to the caller.
     */
    public static void layoutParser(View view, int resource) {

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) AndroidAdapter.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(resource, null);
        }
        // The tag is set only while it is still empty, so the recursive call for an included
        // layout keeps the outer layout's key on the shared root.
        if (view.getTag() == null) {
            view.setTag(ResourceManager.getInstance().getRLayoutKey(resource));
            Log.d(TAG, "Start Layout: " + ResourceManager.getInstance().getRLayoutKey(resource));
        }

        ViewAttributeObject viewAttributeObject = null;
        XmlResourceParser parser = AndroidAdapter.getContext().getResources().getXml(resource);
        int eventType = 0;

        try {
            eventType = parser.getEventType();
            while (eventType != XmlResourceParser.END_DOCUMENT) {
                if (eventType == XmlResourceParser.START_TAG) {
                    String nodeName = parser.getName().toLowerCase();
                    LayoutViewType layoutViewType = LayoutManager.getLayoutViewTypeFromString(nodeName);
                    // A fresh record is made for each recognised tag, and its id fields start at
                    // 0, meaning the attribute was absent.
                    if (layoutViewType != LayoutViewType.OTHER) {
                        viewAttributeObject = new LayoutManager.ViewAttributeObject();
                        //setup View
                        viewAttributeObject.view = view;

                        //setup type of view
                        viewAttributeObject.layoutViewType = layoutViewType;
                        // setup attibutes
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            String attributeName = null;
                            // Names are lowercased so that, for example, textOn matches the case
                            // texton.
                            attributeName = parser.getAttributeName(i).toLowerCase();

                            switch (attributeName) {
                                case "id":
                                    // getAttributeResourceValue returns -1 when the value is a
                                    // literal rather than a resource reference. Later checks test
                                    // for values above 0, so both -1 and the default 0 are
                                    // ignored.
                                    viewAttributeObject.id = parser.getAttributeResourceValue(i, -1);
                                    break;
                                case "text":
                                    viewAttributeObject.text = parser.getAttributeResourceValue(i, -1);
                                    break;
                                case "hint":
                                    viewAttributeObject.hint = parser.getAttributeResourceValue(i, -1);
                                    break;
                                case "texton":
                                    viewAttributeObject.texton = parser.getAttributeResourceValue(i, -1);
                                    break;
                                case "textoff":
                                    viewAttributeObject.textoff = parser.getAttributeResourceValue(i, -1);
                                    break;
                                case "background":
                                    viewAttributeObject.background = parser.getAttributeResourceValue(i, -1);
                                    break;
                                case "src":
                                    viewAttributeObject.src = parser.getAttributeResourceValue(i, -1);
                                    break;
                                case "style":
                                    viewAttributeObject.style = parser.getAttributeResourceValue(i, -1);
                                    // Only background and src are read from the style, at indices
                                    // 0 and 1 of the requested array. A positive value from the
                                    // style overrides what has been read so far. A background or
                                    // src attribute that comes after style in the same tag
                                    // overwrites it again, so attribute order decides which value
                                    // is used.
                                    TypedArray a = AndroidAdapter.getContext().obtainStyledAttributes(viewAttributeObject.style,
                                            new int[]{android.R.attr.background, android.R.attr.src});
                                    int backgound = a.getResourceId(0, -1);
                                    int src = a.getResourceId(1, -1);
                                    if (backgound > 0) {
                                        viewAttributeObject.background = backgound;
                                    }
                                    if (src > 0) {
                                        viewAttributeObject.src = src;
                                    }
                                    // A TypedArray must be recycled once its values have been
                                    // read.
                                    a.recycle();
                                    break;
                                case "layout":
                                    viewAttributeObject.layout = parser.getAttributeResourceValue(i, -1);
                                    // Recurses into the included layout with the same root view,
                                    // so the included views are looked up by id within the outer
                                    // tree.
                                    layoutParser(view, viewAttributeObject.layout);
                                    break;
                            }
                        }
                        // Drawables are applied before strings, and each step finds its view again
                        // by this tag's id.
                        handelImages(viewAttributeObject.view, viewAttributeObject);
                        handleStrings(viewAttributeObject.view, viewAttributeObject);
                    }
                }
                eventType = parser.next();

            }
        } catch (XmlPullParserException e) {
            // Parse failures are rethrown unchecked without the cause, and the finally block still
            // closes the parser.
            throw new RuntimeException("Cannot parse XML");
        } catch (IOException e) {
            throw new RuntimeException("Cannot parse XML");
        } finally {
            parser.close();
        }
    }

    /**
     * A drawable is replaced only when at least one state variant exists; otherwise the view keeps
     * the drawable it was inflated with.
     */
    private static void handelImages(View inflatedView, ViewAttributeObject viewAttributeObject) {

        String softKeysrcName = ResourceManager.getInstance().getRDrawableKey(viewAttributeObject.src);
        String softKeybackground = ResourceManager.getInstance().getRDrawableKey(viewAttributeObject.background);

        if (viewAttributeObject.src > 0) {
            StateListDrawable stateListDrawable = new StateListDrawable();

            boolean added = addViewStates(softKeysrcName, stateListDrawable);
            // The empty state set matches every state, and StateListDrawable uses the first entry
            // that matches. This default must therefore be added after the variants, or it would
            // hide them.
            stateListDrawable.addState(new int[]{}, ContextCompat.getDrawable(AndroidAdapter.getContext(), viewAttributeObject.src));

            if (added) {
                View w = inflatedView.findViewById(viewAttributeObject.id);

                // Only the image types receive a src drawable; other types leave theirs unchanged.
                switch (viewAttributeObject.layoutViewType) {
                    case IMAGE_VIEW:
                    case IMAGE_BUTTON:
                        ((ImageView) w).setImageDrawable(stateListDrawable);
                        break;
                    default:
                }
            }
        }
        if (viewAttributeObject.background > 0) {
            StateListDrawable stateListDrawable = new StateListDrawable();
            boolean added = addViewStates(softKeybackground, stateListDrawable);
            stateListDrawable.addState(new int[]{}, ContextCompat.getDrawable(AndroidAdapter.getContext(), viewAttributeObject.background));

            if (added) {
                View w = inflatedView.findViewById(viewAttributeObject.id);
                // Backgrounds are applied to the image types and to BUTTON only.
                switch (viewAttributeObject.layoutViewType) {
                    case IMAGE_VIEW:
                    case IMAGE_BUTTON:
                        ((ImageView) w).setBackground(stateListDrawable);

                        break;
                    case BUTTON:
                        ((Button) w).setBackground(stateListDrawable);
                        break;
                }
            }
        }
    }

    /**
     * Maps a drawable name suffix to the state set its drawable is registered under. values()
     * returns the constants in declaration order, and StateListDrawable uses the first match, so
     * the combined selected-and-pressed entry comes before its single-state parts.
     * SELECTED_PRESSED and PRESSED share the suffix pressed, so one drawable fills both entries.
     */
    public enum StateListDrawableType {
        SELECTED_PRESSED("pressed", new int[]{android.R.attr.state_selected, android.R.attr.state_pressed}),
        SELECTED("selected", new int[]{android.R.attr.state_selected}),
        PRESSED("pressed", new int[]{android.R.attr.state_pressed}),
        /**
         * A negative attribute id means the state must be absent, so this entry matches views that
         * are not enabled.
         */
        DISABLED("disabled", new int[]{-android.R.attr.state_enabled}),
        ENABLED("enabled", new int[]{android.R.attr.state_enabled}),
        CHECKED("checked", new int[]{android.R.attr.state_checked})

        ;

        private final String name;
        private final int[] typeid;
        StateListDrawableType(String name, int[] typeid){
            this.name = name;
            this.typeid = typeid;
        }

        public String getName() {
            return name;
        }

        public int[] getTypeid() {
            return typeid;
        }
    }

    /**
     * For example, with iconName icon it looks up icon_pressed, icon_selected, icon_pressed again,
     * icon_disabled, icon_enabled and icon_checked. It adds each one for which ResourceManager
     * returns a positive id, and returns true if any was added.
     */
    private static boolean addViewStates(String iconName, StateListDrawable stateListDrawable) {

        StateListDrawableType[] values = StateListDrawableType.values();
        boolean added = false;
        for (StateListDrawableType value : values) {
            String src = iconName + "_" + value.getName();
            int imageID = ResourceManager.getInstance().getRDrawableValue(src);
            if (imageID > 0) {
                stateListDrawable.addState(value.getTypeid(), ContextCompat.getDrawable(AndroidAdapter.getContext(), imageID));
                added = true;
            }
        }
        return added;
    }

    private static void handleStrings(View inflatedView, ViewAttributeObject viewAttributeObject) {
        // Without a resource id there is no view to look up, so the tag is skipped.
        if (viewAttributeObject.id <= 0) return;
        try {

            switch (viewAttributeObject.layoutViewType) {
                case TEXT_VIEW:
                case BUTTON:
                case EDIT_TEXT:
                case IMAGE_BUTTON:
                case CHECK_BOX: {
                    View v = inflatedView.findViewById(viewAttributeObject.id);

                    // getViewID shortens the view's toString output to just its id name for this
                    // log line.
                    Log.d(TAG,  "Start Layout: Create view type:" + viewAttributeObject.layoutViewType + " id: " + getViewID(v.toString()));
                    if (viewAttributeObject.text > 0) {
                        String stringFromR = AndroidAdapter.getContext().getString(viewAttributeObject.text);
                        // Text runs through PicoUtils.replaceKeyPhrasesWithAppInfo before it is
                        // set; hints below get the same treatment.
                        String updateText = PicoUtils.replaceKeyPhrasesWithAppInfo(stringFromR);
                        ((TextView) v).setText(updateText);
                    }

                    //set hints
                    if (viewAttributeObject.hint > 0) {
                        String stringFromR = AndroidAdapter.getContext().getString(viewAttributeObject.hint);
                        String updateText = PicoUtils.replaceKeyPhrasesWithAppInfo(stringFromR);
                        ((TextView) v).setHint(updateText);
                    }
                    break;
                }
                // Switches only have their on and off labels set here; their text and hint values
                // are not applied.
                case SWITCH: {
                    Log.d(TAG, "Switch 2");

                    Switch switchView = (Switch) inflatedView.findViewById(viewAttributeObject.id);
                    Log.d(TAG, "stringID: " + viewAttributeObject.text);
                    if (viewAttributeObject.texton > 0) {
                        String stringFromR = AndroidAdapter.getContext().getString(viewAttributeObject.texton);
                        String updateText = PicoUtils.replaceKeyPhrasesWithAppInfo(stringFromR);
                        Log.d(TAG, "updatedText: " + updateText);
                        switchView.setTextOn(updateText);
                    }
                    if (viewAttributeObject.textoff > 0) {
                        String stringFromR = AndroidAdapter.getContext().getString(viewAttributeObject.textoff);
                        String updateText = PicoUtils.replaceKeyPhrasesWithAppInfo(stringFromR);
                        Log.d(TAG, "updatedText: " + updateText);
                        switchView.setTextOff(updateText);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception for this tag is logged instead of thrown, so layoutParser carries on
            // with the next tag.
            Log.e(TAG,"error in handleStrings:  " + e);
        }
    }

    /**
     * View.toString output ends with something like app:id/title}. Taking the part after the last
     * :id/ and dropping the final character gives title. A string that does not contain :id/ is
     * returned unchanged.
     */
    private static String getViewID(String v){
        String key = ":id/";
        int index = v.lastIndexOf(key);
        if (v == null || index == -1) return v; // check if valid

        return v.substring(index + key.length(), v.length() - 1);
    }


    /**
     * Sets menu titles by position: the nth top-level item in document order sets menu item n.
     * This only lines up if the menu holds its items in the same order as the XML; items inside
     * submenus are not counted.
     */
    public static void menuParser(Menu menu, int resource) {
        // itemIndex counts the top-level items seen so far, and menuDepth tracks menu nesting so
        // that submenu items are not counted.
        int itemIndex = 0;
        int menuDepth = 0;
        int attributeResourceValue = -1;
        XmlResourceParser parser = AndroidAdapter.getContext().getResources().getXml(resource);
        int eventType = 0;

        try {
            eventType = parser.getEventType();
            while (eventType != XmlResourceParser.END_DOCUMENT) {
                if (eventType == XmlResourceParser.START_TAG) {
                    String nodeName = parser.getName().toLowerCase();
                    // Trace: the outer menu sets depth 1, and items A and B get indices 0 and 1. A
                    // menu nested inside B raises depth to 2, so its items C and D are skipped.
                    // Its closing tag lowers depth back to 1, so a later item E gets index 2.
                    if (nodeName.equals("menu")) menuDepth++;
                    boolean topLevelItem = nodeName.equals("item") && menuDepth == 1;
                    // setup attibutes
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        String attributeName = null;
                        attributeName = parser.getAttributeName(i).toLowerCase();

                        if (topLevelItem && attributeName.equals("title")) {
                            // Titles must be string resource references. A literal title gives -1,
                            // and the getString call below would then throw, an error not caught
                            // by this method.
                            attributeResourceValue = parser.getAttributeResourceValue(i, -1);
                            String stringFromR = AndroidAdapter.getContext().getString(attributeResourceValue);
                            // getItem throws if the menu holds fewer items than the XML has
                            // top-level items.
                            menu.getItem(itemIndex).setTitle(stringFromR);
                        }
                    }
                    // The index advances for every top-level item, even one without a title, so
                    // positions stay aligned with the XML.
                    if (topLevelItem) itemIndex++;
                } else if (eventType == XmlResourceParser.END_TAG && parser.getName().toLowerCase().equals("menu")) {
                    // Only closing menu tags change the depth, which keeps the depth-1 check
                    // correct after a submenu ends.
                    menuDepth--;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            throw new RuntimeException("Cannot parse XML");
        } catch (IOException e) {
            throw new RuntimeException("Cannot parse XML");
        } finally {
            parser.close();
        }
    }

    /**
     * Expects a lowercased tag name, as layoutParser passes it. A fully qualified class name, or
     * any tag not listed here, maps to OTHER, and layoutParser skips it.
     */
    public static LayoutViewType getLayoutViewTypeFromString(String nodeName) {
        if (nodeName == null || nodeName.equals("")) {
            return LayoutViewType.OTHER;
        }
        switch (nodeName) {
            case "textview":
                return LayoutViewType.TEXT_VIEW;
            case "edittext":
                return LayoutViewType.EDIT_TEXT;
            case "imagebutton":
                return LayoutViewType.IMAGE_BUTTON;
            case "imageview":
                return LayoutViewType.IMAGE_VIEW;
            case "button":
                return LayoutViewType.BUTTON;
            case "include":
                return LayoutViewType.INCLUDE;
            default:
                return LayoutViewType.OTHER;

        }
    }


    /**
     * Holds the resource ids read from one tag. A value of 0 means the attribute was absent and -1
     * means it held no resource reference; the handlers act only on positive values.
     */
    public static class ViewAttributeObject {
        public android.view.View view;
        public LayoutViewType layoutViewType = LayoutViewType.OTHER;
        public int id = 0;
        public int text = 0;
        public int hint = 0;
        public int background = 0;
        public int src = 0;
        public int style = 0;
        public int texton = 0;
        public int textoff = 0;
        public int layout = 0;

        public ViewAttributeObject() {
            view = null;
        }
    }


    /**
     * OTHER marks tags that layoutParser skips; INCLUDE lets include tags through so their layout
     * attribute can be followed.
     */
    public enum LayoutViewType {
        TEXT_VIEW, EDIT_TEXT, CHECK_BOX, SWITCH, IMAGE_BUTTON, IMAGE_VIEW, BUTTON, INCLUDE, OTHER,
    }

}
