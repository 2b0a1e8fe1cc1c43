/**
 * Lists the classpath paths of the image resources as one array constant.
 */
interface ResourcePaths {
    String[] imagePaths = {
        "/title.png",
        "/Title_logo.png",
        "/copyright.png",
        "/title_area.png",
        "/bg_menu.png",
        "/pecott.png",
        "/dificulty.png",
        "/GameBG.png"
    };
}
