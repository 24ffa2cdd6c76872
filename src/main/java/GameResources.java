/*
 *  Names of the fonts and menu images, and the fonts' page colours.
 */
interface GameResources {

    // loaded as /name.png (metrics in the PNG's foNt chunk)
    String[] fontNames = { "font0", "font1", "font2" };

    // BitmapFont config: pages - 1, then per extra page: colour from, colour to, overlay flag
    int[][] colorSchemes = {
        { 2, 0xFFFFFF, 0xFFFFFF, 0, 0xFFFF00, 0xFFFF00, 0 }, // page 1 list items, page 2 highlighted item
        { 1, 0xFFFF00, 0xFFFF00, 0 },                        // page 1 sliding labels, name entry cursor
        { 1, 0xFFFFFF, 0xFFFFFF, 0 }                         // page 1 text pages
    };

    // loaded as /name.png
    String[] imageNames = {
        "title",   // 0 title picture, 64 x 32
        "logo",    // 1 logo screen, 64 x 32
        "unused",  // 2 only released, never loaded
        "frame",   // 3 six 13 x 13 frame tiles in a row, 78 x 13
        "header",  // 4 header logo, 64 x 12
        "arrowup", // 5 scroll arrow up, 5 x 5
        "arrowdn", // 6 scroll arrow down, 5 x 5
        "thumb",   // 7 scroll thumb, 5 x 12
        "slide",   // 8 two 7 x 12 slide arrows, 14 x 12
        "rider"    // 9 picture beside the slide panel, 40 x 56
    };
}
