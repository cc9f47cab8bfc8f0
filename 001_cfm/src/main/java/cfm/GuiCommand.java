package cfm;

/**
 * Immutable message pairing a command with an optional data string.
 */
final public class GuiCommand {

    final public String data;
    final public CommandList command;

    /**
     * The DEBUG entries are placeholders for temporary debugging actions only.
     */
    public enum CommandList {

        /**
         * NULL is a real constant, distinct from a null reference, used when no command applies.
         */
        NULL, // nominal command for use when a command is not needed
        START,
        CANCEL,
        CLEAR,
        BUILD_DEVICE_LIST,
        BUILD_DEVICE_LIST_INSTALL,
        DOWNLOAD_FILES,
        SHOW_ADVANCED,
        SHOW_BASIC,
        PROGRAM,
        PROGRAM_ALL,
        GET_PACKAGE_INFO,
        READ_CORE,
        TERMINATE,
        SAVE_DEBUG_INFO,
        SET_LANGUAGES_VISIBLE,
        SET_LANGUAGES_HIDE,
        SET_VARIANT_VISIBLE,
        SET_VARIANT_HIDE,
        SHOW_CONNECTION_HELP,
        SHOW_CONNECTION_OPTIONS,
        SUPPRESS_CONNECTION_DIALOG,
        WORK_OFFLINE,
        WORK_ONLINE,
        CFM_UPDATES,
        INSTALL_PACKAGES,
        SHOW_DETAILS,
        AUX_CONNECT,
        RESET_DEVICE,
        DEBUG1, // general use for misc temporary actions to support debugging only
        DEBUG2, // general use for misc temporary actions to support debugging only
        DEBUG3, // general use for misc temporary actions to support debugging only
        DEBUG4, // general use for misc temporary actions to support debugging only
        TOGGLE_PACKET_TRACE
    }

    public GuiCommand(CommandList command, String data) {
        this.command = command;
        this.data = data;
    }
}
