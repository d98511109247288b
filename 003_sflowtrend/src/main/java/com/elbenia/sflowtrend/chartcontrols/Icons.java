/*
 * Loads every icon of the client once, when the class is first used, into static fields
 * initialised in the order they are declared. Each one goes through load, which looks up
 * /resources/images/<name>.png on the classpath. If no such resource exists, load returns a fully
 * transparent square image of the requested size instead of null, so callers can always use the
 * icon. The application window icons are grouped into one list of three sizes.
 */
package com.elbenia.sflowtrend.chartcontrols;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * The icons of the desktop client, read from /resources/images/&lt;name&gt;.png. Art that is not
 * there is a blank placeholder of the icon's size.
 */
public final class Icons {

    public static final ImageIcon edit = load("edit");
    public static final ImageIcon editGrey = load("editGrey");
    public static final ImageIcon delete = load("delete");
    /**
     * The size argument matters only for the placeholder. When the PNG is found, the icon takes
     * the image's own dimensions.
     */
    public static final ImageIcon deleteLarge = load("deleteLarge", 24);
    public static final ImageIcon navRefreshBlue = load("navRefreshBlue");
    public static final ImageIcon navUndoBlue = load("navUndoBlue");
    public static final ImageIcon navUndoGrey = load("navUndoGrey");
    public static final ImageIcon navigateUp = load("navigateUp");
    public static final ImageIcon navigateDown = load("navigateDown");
    public static final ImageIcon navigateLeft = load("navigateLeft");
    public static final ImageIcon navigateRight = load("navigateRight");
    public static final ImageIcon folder = load("folder");
    public static final ImageIcon folderClosed = load("folderClosed");
    public static final ImageIcon folderNew = load("folderNew");
    public static final ImageIcon folderNewGrey = load("folderNewGrey");
    public static final ImageIcon filter = load("filter");
    public static final ImageIcon filterForbidden = load("filterForbidden");
    public static final ImageIcon trend = load("trend");
    public static final ImageIcon starYellow = load("starYellow");
    public static final ImageIcon starYellowView = load("starYellowView");
    public static final ImageIcon starYellowPlay = load("starYellowPlay");
    public static final ImageIcon signWarning = load("signWarning");
    public static final ImageIcon signStop = load("signStop");
    public static final ImageIcon signStopGrey = load("signStopGrey");
    public static final ImageIcon server = load("server");
    public static final ImageIcon router = load("router");
    public static final ImageIcon serverAndRouter = load("serverAndRouter");
    public static final ImageIcon questionMarkSymbol = load("questionMarkSymbol");
    public static final ImageIcon information = load("information");
    public static final ImageIcon pdf = load("pdf");
    public static final ImageIcon floppyDisk = load("floppyDisk");
    public static final ImageIcon floppyDiskGrey = load("floppyDiskGrey");
    public static final ImageIcon fit = load("fit");
    public static final ImageIcon critical = load("critical");
    public static final ImageIcon documentNew = load("documentNew");
    public static final ImageIcon documentNewGrey = load("documentNewGrey");
    public static final ImageIcon documentDuplicate = load("documentDuplicate");
    public static final ImageIcon documentDuplicateGrey = load("documentDuplicateGrey");
    public static final ImageIcon documentView = load("documentView");
    public static final ImageIcon documentViewExternal = load("documentViewExternal");
    public static final ImageIcon documentRun = load("documentRun");
    public static final ImageIcon chartDocumentNew = load("chartDocumentNew");
    public static final ImageIcon chartDocumentNewGrey = load("chartDocumentNewGrey");
    public static final ImageIcon chartDocumentDuplicate = load("chartDocumentDuplicate");
    public static final ImageIcon chartDocumentDuplicateGrey = load("chartDocumentDuplicateGrey");
    public static final ImageIcon bulletBallBlue = load("bulletBallBlue");
    public static final ImageIcon bulletBallGreen = load("bulletBallGreen");
    public static final ImageIcon bulletBallGrey = load("bulletBallGrey");
    public static final ImageIcon bulletBallRed = load("bulletBallRed");
    public static final ImageIcon bulletBallYellow = load("bulletBallYellow");

    public static final ImageIcon appLogo = load("appLogo", 48);
    /**
     * This is the same ImageIcon object as appLogo, not a second load.
     */
    public static final ImageIcon ABOUT_ICON = appLogo;
    public static final ImageIcon splash = load("splash", 400);
    /**
     * Arrays.asList gives a fixed-size list, so elements can be replaced but not added or removed.
     * The three images are in order 16, 32 and 48 pixels. Each comes from a separate load call
     * whose ImageIcon is discarded once getImage is taken.
     */
    public static final List<Image> APP_ICONS = Arrays.asList(load("appIcon16", 16).getImage(),
            load("appIcon32", 32).getImage(), load("appIcon48", 48).getImage());
    /**
     * Refers to the same list object as APP_ICONS, so a change made through either name shows in
     * both.
     */
    public static final List<Image> iconImages = APP_ICONS;

    private Icons() {
    }

    private static ImageIcon load(String name) {
        // The default size used for toolbar and list icons that declare no size.
        return load(name, 16);
    }

    private static ImageIcon load(String name, int size) {
        // The leading slash makes the path absolute from the classpath root instead of relative to
        // this class's package. getResource returns null when nothing is found there.
        URL url = Icons.class.getResource("/resources/images/" + name + ".png");
        if (url != null) {
            // The name becomes the icon's description, both when the file is found and for the
            // placeholder.
            return new ImageIcon(url, name);
        }
        // A new ARGB BufferedImage starts with every pixel transparent. A missing file therefore
        // takes up the icon's space in a layout but draws nothing.
        return new ImageIcon(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), name);
    }
}
