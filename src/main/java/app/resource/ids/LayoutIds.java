/*
 * Maps layout resource names to fixed int identifiers, using the same two-style scheme as the
 * drawable table. Literal-initialized constants are inlined into callers at compile time, and
 * blank finals are filled in by the static initializer when the class is first initialized. Its
 * values lie in a separate range starting at 2131427328, so none coincides with a drawable
 * identifier declared in this package.
 */
package app.resource.ids;

/**
 * Constants for layout resource IDs.
 *
 */
public final class LayoutIds {
    /**
     * Blank final assigned 2131427328 in the static block below, the lowest value in this class;
     * adding a blank final without a matching assignment there is a compile error.
     */
    public static final int abc_action_bar_title_item;
    /**
     * Literal-initialized, so its value 2131427329 is compiled into callers; it falls between two
     * blank finals valued 2131427328 and 2131427330.
     */
    public static final int abc_action_bar_up_container =
            2131427329;
    public static final int abc_action_menu_item_layout;
    public static final int abc_action_menu_layout;
    public static final int abc_action_mode_bar =
            2131427332;
    public static final int abc_action_mode_close_item_material;
    public static final int abc_activity_chooser_view =
            2131427334;
    public static final int abc_activity_chooser_view_list_item =
            2131427335;
    public static final int abc_alert_dialog_button_bar_material =
            2131427336;
    public static final int abc_alert_dialog_material =
            2131427337;
    public static final int abc_alert_dialog_title_material =
            2131427338;
    public static final int abc_cascading_menu_item_layout;
    public static final int abc_dialog_title_material;
    public static final int abc_expanded_menu_layout;
    public static final int abc_list_menu_item_checkbox;
    public static final int abc_list_menu_item_icon;
    public static final int abc_list_menu_item_layout;
    public static final int abc_list_menu_item_radio;
    public static final int abc_popup_menu_header_item_layout;
    public static final int abc_popup_menu_item_layout;
    public static final int abc_screen_content_include =
            2131427348;
    public static final int abc_screen_simple;
    public static final int abc_screen_simple_overlay_action_mode;
    public static final int abc_screen_toolbar;
    public static final int abc_search_dropdown_item_icons_2line;
    public static final int abc_search_view;
    public static final int abc_select_dialog_material =
            2131427354;
    public static final int abc_tooltip;
    /**
     * Numbering skips from 2131427355 to 2131427369 and then to 2131427420, so identifiers are
     * sorted but not contiguous.
     */
    public static final int custom_dialog =
            2131427369;
    public static final int notification_action =
            2131427420;
    public static final int notification_action_tombstone =
            2131427421;
    public static final int notification_template_custom_big =
            2131427428;
    public static final int notification_template_icon_group =
            2131427429;
    public static final int notification_template_part_chronometer =
            2131427433;
    public static final int notification_template_part_time =
            2131427434;
    public static final int select_dialog_item_material =
            2131427437;
    public static final int select_dialog_multichoice_material =
            2131427438;
    public static final int select_dialog_singlechoice_material =
            2131427439;
    /**
     * Only blank final declared after the notification and dialog constants; its static-block
     * value, 2131427441, is the largest in the class.
     */
    public static final int support_simple_spinner_dropdown_item;

    static {
        // Executed once during class initialization; since these fields are not constant
        // variables, callers fetch their values at run time instead of having them copied in by
        // the compiler.
        abc_action_bar_title_item = 2131427328;
        abc_action_menu_item_layout = 2131427330;
        abc_action_menu_layout = 2131427331;
        abc_action_mode_close_item_material = 2131427333;
        abc_cascading_menu_item_layout = 2131427339;
        abc_dialog_title_material = 2131427340;
        abc_expanded_menu_layout = 2131427341;
        abc_list_menu_item_checkbox = 2131427342;
        abc_list_menu_item_icon = 2131427343;
        abc_list_menu_item_layout = 2131427344;
        abc_list_menu_item_radio = 2131427345;
        abc_popup_menu_header_item_layout = 2131427346;
        abc_popup_menu_item_layout = 2131427347;
        abc_screen_simple = 2131427349;
        abc_screen_simple_overlay_action_mode = 2131427350;
        abc_screen_toolbar = 2131427351;
        abc_search_dropdown_item_icons_2line = 2131427352;
        abc_search_view = 2131427353;
        abc_tooltip = 2131427355;
        support_simple_spinner_dropdown_item = 2131427441;
    }
}
