package alroria.server;

/**
 * the flash class fscommand (*.swf) method call send there a request as fscomand
 *
 */
public enum RequestType {

    /**
     * Constant names are matched case-insensitively against the fscommand event name, so renaming
     * one changes which event reaches it.
     */
    Unknown,
    FileLoad,
    CrossDomain,
    AuthenticateSession,
    Settings,
    ThemeColor,
    IsBrowserOpen,
    OpenWebLink,
    Minimize,
    CheckRes,
    GetState,
    SaveState,
    Exit,
    CloseBrowser,
    GetBookData,
    AbortGets,
    GetStudentsScore,
    GetAlerts,
    InsertWeblink,
    DeleteWeblink,
    UpdateWeblink,
    OpenLmsSite,
    OpenTestSite,
    OpenUpdateSite,
    OpenSurpriseSite,
    /**
     * Kill is only built internally, by FlashServer.close().
     */
    Kill,
    IsOnline,
    getSavingBarState,
    isExistsBBSite,
    openBBSite,
    DeleteState,
    openDictionarySite
}
