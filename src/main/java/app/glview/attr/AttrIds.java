/*
 * Holds attribute id arrays for two views, each paired with index constants that give an
 * attribute's position within its array.
 */
package app.glview.attr;

public final class AttrIds {
    private AttrIds() {}

    public static final int[] LightOpenGlView = { 0x7f0401c5, 0x7f0401c6, 0x7f0401e2 };
    public static final int LightOpenGlView_isFlipHorizontal = 0x00000000;
    public static final int LightOpenGlView_isFlipVertical = 0x00000001;
    public static final int LightOpenGlView_keepAspectRatio = 0x00000002;

    /**
     * Shares three ids with LightOpenGlView but each sits one place later, so the index constants
     * differ; keepAspectRatio is 2 above and 3 here.
     */
    public static final int[] OpenGlView = { 0x7f040000, 0x7f0401c5, 0x7f0401c6, 0x7f0401e2, 0x7f04028a };
    public static final int OpenGlView_AAEnabled = 0x00000000;
    public static final int OpenGlView_isFlipHorizontal = 0x00000001;
    public static final int OpenGlView_isFlipVertical = 0x00000002;
    public static final int OpenGlView_keepAspectRatio = 0x00000003;
    public static final int OpenGlView_numFilters = 0x00000004;
}
