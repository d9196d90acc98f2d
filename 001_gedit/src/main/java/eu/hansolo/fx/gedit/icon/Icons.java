/*
 * Gathers the editor's bitmap images and icon-font glyph identifiers into public static constants
 * so other code can share single instances. Each image is read from a file beside this class in
 * the same package and decoded when the class is initialized. The first reference to any field
 * therefore loads them all, and a missing file stops the whole class from initializing. The Ikon
 * fields only point at Material Design glyphs from the Ikonli library and load nothing themselves.
 */
package eu.hansolo.fx.gedit.icon;

import javafx.scene.image.Image;

import org.kordamp.ikonli.Ikon;
import org.kordamp.ikonli.materialdesign.MaterialDesign;

/**
 * The class has no instance state and no methods. Every field is assigned once by its initializer
 * in declaration order, and a failure in any initializer aborts the rest, after which later uses
 * of the class get NoClassDefFoundError.
 */
public class Icons {
    // ******************** Flags *********************************************
    // Flag 16 Orange
    public static final Image OPACITY_PATTERN                 = new Image(Icons.class.getResourceAsStream("opacity-pattern.png"));
    /**
     * A name without a leading slash resolves against this class's package. If the file is absent,
     * getResourceAsStream returns null and the Image constructor throws NullPointerException,
     * which surfaces as ExceptionInInitializerError.
     */
    public static final Image FLAG_1_16_ORANGE_IMG            = new Image(Icons.class.getResourceAsStream("flag-1_16o.png"));
    public static final Image FLAG_2_16_ORANGE_IMG            = new Image(Icons.class.getResourceAsStream("flag-2_16o.png"));
    public static final Image FLAG_3_16_ORANGE_IMG            = new Image(Icons.class.getResourceAsStream("flag-3_16o.png"));

    // Flag 32 Orange
    public static final Image FLAG_1_32_ORANGE_IMG            = new Image(Icons.class.getResourceAsStream("flag-1_32o.png"));
    /**
     * The 32 flags are separate files, not scaled copies of the 16 ones, since no requested size
     * is passed here.
     */
    public static final Image FLAG_2_32_ORANGE_IMG            = new Image(Icons.class.getResourceAsStream("flag-2_32o.png"));
    public static final Image FLAG_3_32_ORANGE_IMG            = new Image(Icons.class.getResourceAsStream("flag-3_32o.png"));

    // Flag 16 Blue
    public static final Image FLAG_1_16_BLUE_IMG              = new Image(Icons.class.getResourceAsStream("flag-1_16b.png"));
    /**
     * Blue flags stop at number 2, so there is no FLAG_3 blue image in either size.
     */
    public static final Image FLAG_2_16_BLUE_IMG              = new Image(Icons.class.getResourceAsStream("flag-2_16b.png"));

    // Flag 32 Blue
    public static final Image FLAG_1_32_BLUE_IMG              = new Image(Icons.class.getResourceAsStream("flag-1_32b.png"));
    public static final Image FLAG_2_32_BLUE_IMG              = new Image(Icons.class.getResourceAsStream("flag-2_32b.png"));


    // ******************** Cursors *******************************************
    public static final Image ROTATE_CURSOR_IMG               = new Image(Icons.class.getResourceAsStream("rotate-cursor.png"));
    /**
     * These cursor images keep the files' own pixel size. The rotate, resize and four side-resize
     * files are read again further down at a smaller size.
     */
    public static final Image RESIZE_CURSOR_IMG               = new Image(Icons.class.getResourceAsStream("resize-cursor.png"));
    public static final Image CROSS_CURSOR_IMG                = new Image(Icons.class.getResourceAsStream("cross-cursor.png"));
    public static final Image ADD_CURSOR_IMG                  = new Image(Icons.class.getResourceAsStream("add-cursor.png"));
    /**
     * The add and polygon-lasso cursors each come with a _CLOSE variant read from its own file.
     * Both are decoded up front, so switching between them needs no loading.
     */
    public static final Image ADD_CURSOR_CLOSE_IMG            = new Image(Icons.class.getResourceAsStream("add-cursor-close.png"));
    public static final Image POLYGON_CURSOR_IMG              = new Image(Icons.class.getResourceAsStream("polygon-lasso-cursor.png"));
    public static final Image POLYGON_CURSOR_CLOSE_IMG        = new Image(Icons.class.getResourceAsStream("polygon-lasso-cursor-close.png"));


    // Tool images
    public static final Image ADD_LINE_IMG                    = new Image(Icons.class.getResourceAsStream("addLine.png"));
    /**
     * These are tool images for the add actions. A rounded rectangle exists only here, as no
     * matching Ikon constant is declared below, while line, rectangle, ellipse, polygon and
     * template also have glyph forms.
     */
    public static final Image ADD_RECTANGLE_IMG               = new Image(Icons.class.getResourceAsStream("addRectangle.png"));
    public static final Image ADD_ROUNDED_RECTANGLE_IMG       = new Image(Icons.class.getResourceAsStream("addRoundedRectangle.png"));
    public static final Image ADD_ELLIPSE_IMG                 = new Image(Icons.class.getResourceAsStream("addEllipse.png"));
    public static final Image ADD_POLYGON_IMG                 = new Image(Icons.class.getResourceAsStream("addPolygon.png"));
    public static final Image ADD_TEMPLATE_IMG                = new Image(Icons.class.getResourceAsStream("addTemplate.png"));
    /**
     * Linked and unlinked states exist both as bitmaps here and as glyphs in LINKED_ICON and
     * UNLINKED_ICON.
     */
    public static final Image LINKED_IMG                      = new Image(Icons.class.getResourceAsStream("linked.png"));
    public static final Image UNLINKED_IMG                    = new Image(Icons.class.getResourceAsStream("unlinked.png"));
    public static final Image LINE_CAP_ROUND_IMG              = new Image(Icons.class.getResourceAsStream("lineCapRound.png"));
    public static final Image LINE_CAP_BUTT_IMG               = new Image(Icons.class.getResourceAsStream("lineCapButt.png"));
    public static final Image LINE_CAP_SQUARE_IMG             = new Image(Icons.class.getResourceAsStream("lineCapSquare.png"));
    public static final Image LINE_JOIN_ROUND_IMG             = new Image(Icons.class.getResourceAsStream("lineJoinRound.png"));
    public static final Image LINE_JOIN_BEVEL_IMG             = new Image(Icons.class.getResourceAsStream("lineJoinBevel.png"));
    public static final Image LINE_JOIN_MITER_IMG             = new Image(Icons.class.getResourceAsStream("lineJoinMiter.png"));
    public static final Image MEASURE_PATH_IMG                = new Image(Icons.class.getResourceAsStream("measurePath.png"));

    public static final Image SVG_IMG                         = new Image(Icons.class.getResourceAsStream("svgLogo.png"));

    /**
     * These are full-size resize cursors for each of the four sides; the same four files back the
     * SMALL_ fields that follow.
     */
    public static final Image CURSOR_IMG                      = new Image(Icons.class.getResourceAsStream("cursor.png"));
    public static final Image RESIZE_TOP_CURSOR_IMG           = new Image(Icons.class.getResourceAsStream("resize-top-cursor.png"));
    public static final Image RESIZE_RIGHT_CURSOR_IMG         = new Image(Icons.class.getResourceAsStream("resize-right-cursor.png"));
    public static final Image RESIZE_BOTTOM_CURSOR_IMG        = new Image(Icons.class.getResourceAsStream("resize-bottom-cursor.png"));
    public static final Image RESIZE_LEFT_CURSOR_IMG          = new Image(Icons.class.getResourceAsStream("resize-left-cursor.png"));

    /**
     * A requested width and height of 20 with preserveRatio true fit the picture inside a 20 by 20
     * box, and smooth true picks the higher-quality filter when scaling. For example, a 32 by 32
     * file becomes 20 by 20 and a 40 by 20 one becomes 20 by 10.
     */
    public static final Image SMALL_RESIZE_TOP_CURSOR_IMG     = new Image(Icons.class.getResourceAsStream("resize-top-cursor.png"), 20, 20, true, true);
    public static final Image SMALL_RESIZE_RIGHT_CURSOR_IMG   = new Image(Icons.class.getResourceAsStream("resize-right-cursor.png"), 20, 20, true, true);
    public static final Image SMALL_RESIZE_BOTTOM_CURSOR_IMG  = new Image(Icons.class.getResourceAsStream("resize-bottom-cursor.png"), 20, 20, true, true);
    public static final Image SMALL_RESIZE_LEFT_CURSOR_IMG    = new Image(Icons.class.getResourceAsStream("resize-left-cursor.png"), 20, 20, true, true);

    /**
     * Each SMALL_ field opens a fresh stream on the same file as its full-size twin, so the file
     * is decoded twice and the two Image objects are independent.
     */
    public static final Image SMALL_ROTATE_CURSOR_IMG         = new Image(Icons.class.getResourceAsStream("rotate-cursor.png"), 20, 20, true, true);
    public static final Image SMALL_RESIZE_CURSOR_IMG         = new Image(Icons.class.getResourceAsStream("resize-cursor.png"), 20, 20, true, true);

    /**
     * Ikon values are enum constants from Ikonli's Material Design pack, so assigning them reads
     * no file and cannot throw, unlike the Image fields above.
     */
    public static final Ikon  POINTER_ICON                    = MaterialDesign.MDI_CURSOR_DEFAULT_OUTLINE;
    public static final Ikon  PATH_EDIT_ICON                  = MaterialDesign.MDI_VECTOR_POINT;
    public static final Ikon  ADD_LINE_ICON                   = MaterialDesign.MDI_VECTOR_LINE;
    public static final Ikon  ADD_RECTANGLE_ICON              = MaterialDesign.MDI_SHAPE_RECTANGLE_PLUS;
    public static final Ikon  ADD_ELLIPSE_ICON                = MaterialDesign.MDI_SHAPE_CIRCLE_PLUS;
    public static final Ikon  ADD_POLYGON_ICON                = MaterialDesign.MDI_SHAPE_POLYGON_PLUS;
    public static final Ikon  ADD_TEMPLATE_ICON               = MaterialDesign.MDI_SHAPE_PLUS;
    /**
     * The add-to-node and remove-parent glyphs use the plus and minus variants of the same box
     * shape.
     */
    public static final Ikon  ADD_TO_NODE_ICON                = MaterialDesign.MDI_PLUS_BOX;
    public static final Ikon  REMOVE_PARENT_ICON              = MaterialDesign.MDI_MINUS_BOX;
    public static final Ikon  POLYGON_LASSO_ICON              = MaterialDesign.MDI_VECTOR_POLYGON;
    /**
     * On and off states come in pairs: each second field names the _OPEN or _OFF variant of the
     * glyph in the field before it.
     */
    public static final Ikon  LOCK_ICON                       = MaterialDesign.MDI_LOCK;
    public static final Ikon  UNLOCK_ICON                     = MaterialDesign.MDI_LOCK_OPEN;
    public static final Ikon  VISIBLE_ICON                    = MaterialDesign.MDI_EYE;
    public static final Ikon  NOT_VISIBLE_ICON                = MaterialDesign.MDI_EYE_OFF;
    public static final Ikon  LINKED_ICON                     = MaterialDesign.MDI_LINK_VARIANT;
    public static final Ikon  UNLINKED_ICON                   = MaterialDesign.MDI_LINK_VARIANT_OFF;
    public static final Ikon  NEW_ICON                        = MaterialDesign.MDI_NEW_BOX;
    public static final Ikon  LOAD_IMAGE_ICON                 = MaterialDesign.MDI_IMAGE;
    public static final Ikon  IMPORT_ICON                     = MaterialDesign.MDI_IMPORT;
    public static final Ikon  SAVE_ICON                       = MaterialDesign.MDI_CONTENT_SAVE;
    public static final Ikon  REMOVE_ICON                     = MaterialDesign.MDI_DELETE;
    public static final Ikon  DUPLICATE_ICON                  = MaterialDesign.MDI_CONTENT_DUPLICATE;
    public static final Ikon  COPY_ICON                       = MaterialDesign.MDI_CONTENT_COPY;
    public static final Ikon  PASTE_ICON                      = MaterialDesign.MDI_CONTENT_PASTE;
    /**
     * Stacking-order glyphs run from furthest back to furthest front: send to back, send backward,
     * bring forward, bring to front.
     */
    public static final Ikon  MOVE_TO_BACK_ICON               = MaterialDesign.MDI_ARRANGE_SEND_TO_BACK;
    public static final Ikon  BACK_ONE_ICON                   = MaterialDesign.MDI_ARRANGE_SEND_BACKWARD;
    public static final Ikon  FORWARD_ONE_ICON                = MaterialDesign.MDI_ARRANGE_BRING_FORWARD;
    public static final Ikon  MOVE_TO_FRONT_ICON              = MaterialDesign.MDI_ARRANGE_BRING_TO_FRONT;
    public static final Ikon  GROUP_ICON                      = MaterialDesign.MDI_GROUP;
    public static final Ikon  UNGROUP_ICON                    = MaterialDesign.MDI_UNGROUP;
    /**
     * Edge alignment follows top, right, bottom, left order. Top and bottom map to vertical-align
     * glyphs, and left and right map to horizontal-align glyphs.
     */
    public static final Ikon  ALIGN_TOP_ICON                  = MaterialDesign.MDI_FORMAT_VERTICAL_ALIGN_TOP;
    public static final Ikon  ALIGN_RIGHT_ICON                = MaterialDesign.MDI_FORMAT_HORIZONTAL_ALIGN_RIGHT;
    public static final Ikon  ALIGN_BOTTOM_ICON               = MaterialDesign.MDI_FORMAT_VERTICAL_ALIGN_BOTTOM;
    public static final Ikon  ALIGN_LEFT_ICON                 = MaterialDesign.MDI_FORMAT_HORIZONTAL_ALIGN_LEFT;
    public static final Ikon  ALIGN_HORIZONTAL_CENTRES_ICON   = MaterialDesign.MDI_FORMAT_HORIZONTAL_ALIGN_CENTER;
    public static final Ikon  ALIGN_VERTICAL_CENTRES_ICON     = MaterialDesign.MDI_FORMAT_VERTICAL_ALIGN_CENTER;
    public static final Ikon  DISTRIBUTE_HORIZONTAL_CENTRES_ICON = MaterialDesign.MDI_REORDER_VERTICAL;
    public static final Ikon  DISTRIBUTE_VERTICAL_CENTRES_ICON = MaterialDesign.MDI_REORDER_HORIZONTAL;
    public static final Ikon  FLIP_HORIZONTAL_ICON            = MaterialDesign.MDI_SWAP_HORIZONTAL;
    public static final Ikon  FLIP_VERTICAL_ICON              = MaterialDesign.MDI_SWAP_VERTICAL;
    public static final Ikon  ROTATE_LEFT_90_ICON             = MaterialDesign.MDI_ROTATE_LEFT_VARIANT;
    public static final Ikon  ROTATE_RIGHT_90_ICON            = MaterialDesign.MDI_ROTATE_RIGHT_VARIANT;
    public static final Ikon  MEASURE_ICON                    = MaterialDesign.MDI_RULER;
    /**
     * Grid snapping has an on and off pair, like the lock, eye and link pairs above.
     */
    public static final Ikon  SNAP_TO_GRID_ICON               = MaterialDesign.MDI_GRID;
    public static final Ikon  SNAP_TO_GRID_OFF_ICON           = MaterialDesign.MDI_GRID_OFF;
}
