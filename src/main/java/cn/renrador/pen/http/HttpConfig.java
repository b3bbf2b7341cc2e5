/*
 * Holds the server base address, relative endpoint paths, a numeric source id and a signing secret
 * as public static fields that are not final, so any code can read or overwrite them at runtime.
 */
package cn.renrador.pen.http;

public class HttpConfig {
    /**
     * An int, the same type as the sourceid parameter that HttpHandler sends as the source form
     * field.
     */
    public static int sourceID = 12;
    public static String baseUrl = "https://trails.pen-cloud.example/";
    public static String createUrl = "original/create_note";
    public static String appendUrl = "original/append_note_trails";
    public static String resultUrl = "notes/item_recog";
    public static String getUrl = "original/private_item";
    public static String drawUrl = "original/draw_note";
    public static String blockUrl = "blocks/create_and_target";
    public static String recogUrl = "blocks/recog";
    public static String resultBlockUrl = "blocks/item_outcome";
    public static String createCloudUrl = "notes/create";
    public static String noteSearchUrl = "notes/search";
    public static String getNotesListUrl = "notes/list";
    public static String singleTrailUrl = "trails/create_data_item ";
    public static String getBlockUrl = "blocks/note";
    public static String trailsItemsUrl = "trails/create_items";
    public static String trailsSingleItemUrl = "trails/create_item";
    public static String trailsBlocksUrl = "trails/block";
    public static String createBlockUrl = "blocks/create";
    public static String secretKey = "";
}
