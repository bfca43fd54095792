/*
 * Wraps every call the client makes to a SOAP web service through one shared static stub,
 * attaching the stored session key, user ID, machine signature or version string that each request
 * needs. Most methods follow one pattern: an offline hybrid user is answered from Hybrid's local
 * store or shown an online-only alert; otherwise the stub is called, and on RemoteException the
 * error goes to Main.analyzeWSException, the user may be asked to retry, and the method calls
 * itself again. State reads, saves and deletes branch on the numeric state type and mix server
 * calls with Hybrid's local store and queue. hybridReconnect probes the server on a background
 * thread, guarded by the volatile isHybridReconnecting flag.
 */
package alroria.webservices;

import alroria.BookSettings;
import alroria.BookVersion;
import alroria.Hybrid;
import alroria.Main;
import alroria.UserInfo;
import alroria.crypt.Guard;
import alroria.system.MySystem;
import alroria.util.Utils;
import alroria.webservices.ServiceStub.AssignStudentClassCode;
import alroria.webservices.ServiceStub.AuthenticateMachineUser;
import alroria.webservices.ServiceStub.AuthenticateMachineUserResponse;
import alroria.webservices.ServiceStub.AuthenticateUserSession;
import alroria.webservices.ServiceStub.CheckRegistrationCode;
import alroria.webservices.ServiceStub.CheckRegistrationCodeResponse;
import alroria.webservices.ServiceStub.Connect;
import alroria.webservices.ServiceStub.DeleteState;
import alroria.webservices.ServiceStub.DeleteWeblink;
import alroria.webservices.ServiceStub.EnterBook;
import alroria.webservices.ServiceStub.GetAlerts;
import alroria.webservices.ServiceStub.GetBookDataBySession;
import alroria.webservices.ServiceStub.GetStateByInt;
import alroria.webservices.ServiceStub.GetStudentsScore;
import alroria.webservices.ServiceStub.InsertWeblink;
import alroria.webservices.ServiceStub.LogoutSession;
import alroria.webservices.ServiceStub.ResetPassword;
import alroria.webservices.ServiceStub.ResetPasswordResponse;
import alroria.webservices.ServiceStub.SaveState;
import alroria.webservices.ServiceStub.UpdateWeblink;
import alroria.webservices.ServiceStub.UserRegistration;
import alroria.webservices.ServiceStub.UserRegistrationResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.rmi.RemoteException;

import javax.swing.JOptionPane;
import javax.xml.stream.XMLStreamException;

import org.apache.axis2.AxisFault;
import org.apache.axis2.engine.Phase;
import org.eclipse.swt.SWT;

public class SyncAccess {
    
    /**
     * Built once in initService and shared by every method and by the reconnect thread, so timeout
     * changes made through it affect all calls; it stays null if the ServiceStub constructor
     * throws AxisFault.
     */
    public static ServiceStub serviceStub;
    
    /**
     * Sent as the version ID by authentication, password reset, registration-code checks and
     * registration, and compared with latestAppVersion in appNeedUpdate.
     */
    private static final String VERSION_ID = "2.1.9.57700 LIN";
    
    /**
     * Holds whatever setAppLatestVersion last stored; appNeedUpdate compares it against
     * VERSION_ID.
     */
    private static String latestAppVersion = "";
    
    /**
     * Sent unchanged with every session-bound request; it is replaced by successful
     * authentication, password reset or registration, and set to null by the reconnect thread when
     * the server answers while the offline flag is still set.
     */
    private static String sessionKey;
    
    /**
     * Cached integer form of AuthenticationResult.OK, compared directly with the int each response
     * returns from get_return.
     */
    private static int OK = AuthenticationResult.OK.value;
    
    public static String LmsUrl;    
    public static String TestUrl;
    public static String UpdateSiteUrl;
    public static String SurpriseUrl;
    public static String BBSiteURL = "";
    public static String DictionarySiteURL = "";
    
    /**
     * Returned by saveState when the user cancels the retry dialog after a failed check-mode save,
     * so the caller can tell a cancel apart from a server result code.
     */
    public static final Integer NO_CALLBACK = -10;
    
    /**
     * Request timeout in milliseconds (6000 is six seconds); setDefaultTimeOut changes it, and
     * hybridReconnect restores it after its brief one-millisecond timeout.
     */
    private static int defaultTime = 6000;
    
    /**
     * boolean flag uses when hybrid user try to reconnect to online mode (sync thread)
     */
    protected static volatile boolean isHybridReconnecting = false;
    
    
    static{
        // Runs once when the class loads, so the stub exists before any static method below uses
        // it.
        initService();
    }
    
    /**
     * inits the service (sync layer): creates the service stub and sets
     * the default time out value.
     */
    public static void initService(){        
        try {
            // After building the stub, a ServiceReponseHandler is added to the first in-flow phase
            // of the stub's Axis configuration, so incoming responses pass through it, and the
            // default timeout is then applied.
            serviceStub = new ServiceStub();
            ((Phase) serviceStub._getServiceClient().getAxisConfiguration().getInFlowPhases().get(0)).addHandler(new ServiceReponseHandler());
            setTimeOut(defaultTime);
        } catch (AxisFault e) {
            // Failure is only printed; nothing is rethrown and serviceStub keeps its previous
            // value.
            e.printStackTrace();
        }
    }
    
    /**
     * sets time out in milliseconds on request option
     * @param time 
     */
    public static void setTimeOut(int time) {
        // Changes the timeout on the shared client options without touching defaultTime, so a
        // later setTimeOut(defaultTime) restores the stored value.
        serviceStub._getServiceClient().getOptions().setTimeOutInMilliSeconds(time);
    }
    
    /**
     *  sends a SOAP message to the Service 
     * @param username the user name
     * @param password the user password
     * uses {@link SyncAccess#authenticateUser(String, String, boolean)}
     * @return  xml String.
     */
    public static String authenticateUser(String username, String password){
        // Passes isReconnect as false, so an offline client with a hybrid user takes the local
        // path, and a failed call retries instead of returning the reconnect error.
        return authenticateUser(username, password, false);
    }
    
    /**
     * return real server response value for the 
     * {@link SyncAccess#authenticateUser}
     * hybrid reconnected used this method to get the calling value.
     * 
     * @param username the user name
     * @param password the user password
     * @param isReconnect 
     * @return 
     */
    public static String authenticateUser(String username, String password, boolean isReconnect){
        try {
            // The local path needs all three conditions: offline, not a reconnect attempt, and an
            // existing hybrid user; it starts a background reconnect and then checks the
            // credentials through Hybrid, mapping a null result to the same "error:" format the
            // server branch uses.
            if(Main.isOffline() && !isReconnect && Hybrid.existsHybridUser()){
                hybridReconnect();
                String xml = Hybrid.authenticateUser(username, password);
                if(xml == null){
                    return "error:"+AuthenticationResult.InvalidUserNameOrPassword.value;
                }
                return xml;
            }            
            AuthenticateMachineUser authenticateMachineUser = new AuthenticateMachineUser();
            
            // The username is URL-encoded as UTF-8 before it is sent, while the password is sent
            // as given; if encoding failed, the empty initial value would be sent.
            String usernameEncoded = "";
            try {
                 usernameEncoded = URLEncoder.encode(username, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                    MySystem.err.println("saveState xmls string parse error");
            }
            authenticateMachineUser.setUsername(usernameEncoded);
            authenticateMachineUser.setPassword(password);
            authenticateMachineUser.setMachineSignature(Guard.getMachineID());
            authenticateMachineUser.setVersionID(VERSION_ID);
            
            trace("Try authenticate");        
            
            AuthenticateMachineUserResponse authenticateMachineUserResponse = serviceStub.AuthenticateMachineUser(authenticateMachineUser);
            
            // Only a result equal to OK counts as success; the session key is stored before the
            // XML is returned so later calls carry it; any other code becomes "error:" followed by
            // the number, for example code 5 gives "error:5".
            if(OK == authenticateMachineUserResponse.get_return()){
                trace("Authenticated");
                setSessionKey(authenticateMachineUserResponse.getSessionKey());
                return authenticateMachineUserResponse.getXmlStr();
            }else{
                return "error:"+authenticateMachineUserResponse.get_return();
            }
            
        } catch(RemoteException e) {
            // A reconnect caller gets Hybrid.RECONNECT_ERROR at once, with no dialog and no retry.
            if(isReconnect){
                return Hybrid.RECONNECT_ERROR;
            }
            Main.analyzeWSException(e, false);
            // The retry dialog appears only when no hybrid user exists, and an ABORT answer
            // reaches MySystem.exit(90) inside askUserDoRetry; the retry then uses the
            // two-argument form, so if the client is now offline and a hybrid user exists it goes
            // to the local path.
            if(!Hybrid.existsHybridUser()){
                askUserDoRetry(SWT.ABORT);
            }
            return authenticateUser(username, password);//recursive call to try authenticate once more
        }
    }
    
    private static void trace(String msg) {
        // Every trace line carries the "SYNC     : " prefix.
        MySystem.out.println("SYNC     : " + msg);
    }
    
    /**
     * Returns null for any result other than OK, unlike authenticateUser's "error:" strings; on
     * success it stores the new session key and returns the response XML.
     */
    public static String resetPassword(String curPassword, String newPassword,
            String userName) {
        
        try {
            ResetPassword resetPasswordObj = new ResetPassword();
            resetPasswordObj.setAppVersion(VERSION_ID);
            resetPasswordObj.setCurrentPassword(curPassword);
            resetPasswordObj.setMachineSignature(Guard.getMachineID());
            resetPasswordObj.setNewPassword(newPassword);
            resetPasswordObj.setUsername(userName);
            
            ResetPasswordResponse resetPasswordResponse = serviceStub.ResetPassword(resetPasswordObj);
            if (AuthenticationResult.getEnum(resetPasswordResponse.get_return()) != AuthenticationResult.OK) {                
                return null;
            } else {
                setSessionKey(resetPasswordResponse.getSessionKey());
                return resetPasswordResponse.getXmlStr();
            }
            
        } catch(RemoteException e) {
            // Network failures never show a dialog here; the error is passed to analyzeWSException
            // with true and the same request is sent again.
            Main.analyzeWSException(e, true);
            return resetPassword(curPassword, newPassword, userName);
        }
        
    }
    
    
    /**
     * verifies that the session key is still valid for the current user
     * @return the {@link AuthenticationResult} of the check
     */
    
    public static AuthenticationResult authenticateUserSession() {
        
        // When the client is offline, a fresh Connect probe runs first so the offline flag
        // reflects current reachability before the local-or-server choice below.
        if (Main.isOffline()) {
            connect();
        }
        
        // Only a client that is still offline after that probe, with a hybrid user, is answered
        // locally.
        if (offlineAndHybridUser()) {
            return Hybrid.authenticateSession();
        }
        
        
        try {
            AuthenticateUserSession authenticateUserSession = new AuthenticateUserSession();
            authenticateUserSession.setSessionKey(sessionKey);
            authenticateUserSession.setUserID(UserInfo.userID);
            
            // The server's integer result is turned into the enum by AuthenticationResult.getEnum.
            return AuthenticationResult.getEnum(serviceStub.AuthenticateUserSession(authenticateUserSession).get_return());
            
        } catch (RemoteException e) {
            Main.analyzeWSException(e, false);
            // After a failure, an online or non-hybrid client gets the abort-or-retry dialog and
            // calls this method again, while an offline hybrid client falls back to local session
            // authentication.
            if(!offlineAndHybridUser()){
                askUserDoRetry(SWT.ABORT);
                return authenticateUserSession();
            }else{
                return Hybrid.authenticateSession();
            }   
        }
        
        
    }
    
    /**
     * Reports to the service that the client is connected and updates the
     * offline flag according to the result.
     */
    
    public static void connect() {        
        // The offline flag is cleared only when the Connect call returns; any RemoteException,
        // including a timeout, marks the client offline, and the log line prints "true" when the
        // client is online.
        Connect connect = new Connect();
        try {
            serviceStub.Connect(connect);
            Main.setIsOffline(false);
        } catch (RemoteException e) {
            Main.setIsOffline(true);
        }
        MySystem.out.println("CONNECT  : " + (Main.isOffline() ? "false" : "true"));
    }
    
    public static void deleteWeblink(int teacherUserID, int weblinkID) {
        
        try {
            // Deleting a weblink needs the server, so an offline hybrid user gets the online-only
            // alert and no request is sent.
            if(offlineAndHybridUser()){
                alertOnlineOnly();
                return;
            }
            DeleteWeblink deleteMessage = new DeleteWeblink();
            deleteMessage.setTeacherUserID(teacherUserID);
            deleteMessage.setWeblinkID(weblinkID);
            deleteMessage.setSessionKey(sessionKey);
            
            serviceStub.DeleteWeblink(deleteMessage);
            
        } catch (RemoteException e) {
            Main.analyzeWSException(e, false);
            // An offline hybrid user gets no retry dialog, yet the method still calls itself, and
            // that call then stops at the online-only check above.
            if(!offlineAndHybridUser()){
                askUserDoRetry(SWT.ABORT);
            }
            deleteWeblink(teacherUserID, weblinkID);
        }
        
    }
    
    /**
     * When the user enters a Book, they will call this service in order to register
     * the fact that they just entered the book.
     * 
     * Sends a SOAP Message to the Service
     * @param bookID
     * @return server response
     */
    public static int enterBook(int bookID, boolean isHybridReconnecting) {
        // The caller's isHybridReconnecting argument shadows the static flag of the same name, so
        // only the passed value decides the failure result.
        try {
            EnterBook enterBookObj = new EnterBook();
            enterBookObj.setBookID(bookID);
            enterBookObj.setSessionKey(sessionKey);
            enterBookObj.setUserID(UserInfo.userID);
            
            return serviceStub.EnterBook(enterBookObj).get_return();
            
        } catch (RemoteException e) {
            Main.analyzeWSException(e, false);
            // On failure a hybrid user gets no dialog and no retry: OK is returned for a normal
            // call and UnknownError during a reconnect; other users get the abort-or-retry dialog
            // and the call is repeated.
            if(UserInfo.getIsHybrid()){
                return (!isHybridReconnecting ? AuthenticationResult.OK.value : AuthenticationResult.UnknownError.value);
            }else{
               askUserDoRetry(SWT.ABORT);
            }
            return enterBook(bookID,isHybridReconnecting);
        }
        
    }
    
    public static String getAlerts(int toUserID) {
        
        try {
            // Alerts are online-only; an offline hybrid user gets the alert and
            // Main.FLASH_NO_CALLBACK instead of data.
            if (offlineAndHybridUser()) {
                alertOnlineOnly();
                return Main.FLASH_NO_CALLBACK;
            }
            GetAlerts getAlertsObj = new GetAlerts();
            getAlertsObj.setUserID(toUserID);
            getAlertsObj.setSessionKey(sessionKey);
            
            
            return serviceStub.GetAlerts(getAlertsObj).get_return();
            
        } catch (RemoteException e) {
            Main.analyzeWSException(e, false);
            if(!offlineAndHybridUser()){
               askUserDoRetry(SWT.ABORT);
            }
            return getAlerts(toUserID);
        }
        
    }
    
    
    /**
     * Retrieves the book data xml of the current session, with the toolbar
     * flag appended (local data for an offline hybrid user).
     *
     * Sends a SOAP Message to the Service
     * @param bookID
     */
    public static String getBookDataBySession(int bookID) {
        try {
            if(offlineAndHybridUser()){
                // An offline hybrid user gets Hybrid.getBookData() directly, and a server response
                // is passed through Hybrid.appendHasToolbar before it is returned.
                return Hybrid.getBookData();
            }
            GetBookDataBySession getBookDataReq = new GetBookDataBySession();
            getBookDataReq.setBookID(bookID);
            getBookDataReq.setUserID(UserInfo.userID);
            getBookDataReq.setSessionKey(sessionKey);
            
            return Hybrid.appendHasToolbar(serviceStub.GetBookDataBySession(getBookDataReq).get_return());
        } catch (RemoteException e) {
            Main.analyzeWSException(e, false);
            if(!offlineAndHybridUser()){
               // Offline hybrid users skip the dialog, and the retry then reaches the local branch
               // above.
               askUserDoRetry(SWT.ABORT);
            }
            return getBookDataBySession(bookID);
        }
        
    }
    
    private static Boolean offlineAndHybridUser(){
        // Both flags are read fresh on every call, so the answer changes as soon as connect or the
        // reconnect thread updates the offline flag.
        return (Main.isOffline() && UserInfo.getIsHybrid());
    }
    
    /**
     * Dispatches on stateType: toolbar (4), check mode (2) and progress (1) each have their own
     * mix of local and server reads; a check-mode or progress failure where the user chooses retry
     * falls out of its block to the recursive call at the end.
     */
    public static String getState(int byUserID, int ofUserID, int stateType, int pageNumber,
                                        int activityIndex, int contentIndex, boolean getLatest) {
        
        // Reading one's own state, as opposed to another user's, decides below whether failures
        // are answered silently or with a dialog.
        boolean isSameUser = byUserID == ofUserID;
        
        // Toolbar state is read from the local store whenever the client is offline or the book
        // version is neither WV nor WVN, and a background reconnect is started after the read.
        if(isToolbar(stateType)){
            if(Main.isOffline() || !isWV_WVN()){
                String result = Hybrid.getState(pageNumber, activityIndex, contentIndex, stateType);
                hybridReconnect();
                return result;
            }
        }
        
        // The request is built once and reused by whichever branch below reaches the server.
        GetStateByInt getStateReq = new GetStateByInt();
        getStateReq.setByUserID(byUserID);
        getStateReq.setOfUserID(ofUserID);
        getStateReq.setStateType(stateType);
        getStateReq.setPageNumber(pageNumber);
        getStateReq.setActivityIndex(activityIndex);
        getStateReq.setContentIndex(contentIndex);
        getStateReq.setGetLatest(getLatest ? 1 : 0);
        getStateReq.setSessionKey(sessionKey);
               
        if(isToolbar(stateType)){                    
            try {                
                String data = serviceStub.GetStateByInt(getStateReq).get_return();
                // An empty server answer falls back to the local copy; otherwise the data and
                // position go to Hybrid.syncToolbars, whose result is returned.
                if ("".equals(data)) {
                    return Hybrid.getState(pageNumber, activityIndex, contentIndex, stateType);
                } else {
                    return Hybrid.syncToolbars(data, pageNumber, activityIndex, contentIndex);    
                }                
            } catch (RemoteException ex) {
                // Toolbar read failures never show a dialog: the local copy is returned and a
                // reconnect is started.
                Main.analyzeWSException(ex, false);
                String result = Hybrid.getState(pageNumber, activityIndex, contentIndex, stateType);
                hybridReconnect();
                return result;
            }
        }
        
        if (isCheckmode(stateType)) {            
            try {
                // An offline user reading their own check-mode state gets an empty "<Contents/>"
                // without any server call.
                if(Main.isOffline() && isSameUser){
                    hybridReconnect();
                    return "<Contents/>";
                }
                String response = serviceStub.GetStateByInt(getStateReq).get_return();
                // When Hybrid holds a queued entry for this position, the exact text
                // HasPrev="false" in the server answer is rewritten to HasPrev="true"; any other
                // spelling of the attribute is left as it is.
                if (Hybrid.hasQueue(pageNumber, activityIndex, contentIndex, stateType)) {
                    response = response.replace("HasPrev=\"false\"", "HasPrev=\"true\"");
                }
                return response;
            } catch (RemoteException e) {
                Main.analyzeWSException(e, false);
                
                // Your own check-mode state falls back to empty contents on failure; reading
                // someone else's asks retry-or-cancel, where cancel returns FLASH_NO_CALLBACK and
                // retry falls through to the recursive call at the end.
                if(isSameUser){
                    hybridReconnect();
                    return "<Contents/>";
                }
                
                if(askUserDoRetry(SWT.CANCEL) == SWT.CANCEL){
                    hybridReconnect();
                    return Main.FLASH_NO_CALLBACK;
                }
            }
        }
        
        if(isProgress(stateType)){
            
            // For the latest progress of one's own hybrid data the local copy wins, and only an
            // empty string or exactly "<Contents></Contents>" counts as missing; a self-closing
            // "<Contents/>" does not.
            if(getLatest){
                if(UserInfo.getIsHybrid() && isSameUser){
                    String toolbars = Hybrid.getState(pageNumber, activityIndex, contentIndex, stateType);
                    if("".equals(toolbars) || "<Contents></Contents>".equals(toolbars)){
                        try {                            
                            if (Main.isOffline()) {
                                hybridReconnect();
                                // Offline with nothing stored locally, the answer comes from
                                // Hybrid.getToolbarIndications for the same position.
                                return Hybrid.getToolbarIndications(pageNumber, activityIndex, contentIndex);
                            } else {
                                // Online with nothing stored locally, the server answer is cached
                                // through Hybrid.saveState, with false as the last argument,
                                // before it is returned.
                                String response = serviceStub.GetStateByInt(getStateReq).get_return();
                                Hybrid.saveState(pageNumber, activityIndex, contentIndex, stateType, response, false);
                                return response;
                            }                            
                        } catch (RemoteException ex) {
                            Main.analyzeWSException(ex, false);
                            hybridReconnect();
                            return Hybrid.getToolbarIndications(pageNumber, activityIndex, contentIndex);
                        }                        
                    }else{
                        hybridReconnect();
                        return toolbars;
                    }
                }else{
                    try {                        
                        // Non-hybrid users, or reading another user's progress, always go to the
                        // server, with the abort-or-retry dialog and a repeated call on failure.
                        return serviceStub.GetStateByInt(getStateReq).get_return();
                    } catch (RemoteException e) {
                        Main.analyzeWSException(e, false);
                        askUserDoRetry(SWT.ABORT);
                        return getState(byUserID, ofUserID, stateType, pageNumber, activityIndex, 
                            contentIndex, getLatest);                        
                    }            
                }
            }else{
                try {
                    // When offline, a reconnect starts; reading one's own progress returns
                    // FLASH_NO_CALLBACK, while reading another user's still tries the server.
                    if(Main.isOffline()){
                        hybridReconnect();
                        if(isSameUser){
                            return Main.FLASH_NO_CALLBACK;
                        }
                    }
                    return serviceStub.GetStateByInt(getStateReq).get_return();
                } catch (RemoteException e) {
                    Main.analyzeWSException(e, false);
                    hybridReconnect();
                    // Short-circuit order matters: reading one's own state never shows a dialog;
                    // otherwise hybrid users are offered cancel and others abort, and choosing
                    // retry falls through to the recursive call at the end.
                    if(isSameUser || askUserDoRetry(UserInfo.getIsHybrid() ? SWT.CANCEL : SWT.ABORT) == SWT.CANCEL){
                        return Main.FLASH_NO_CALLBACK;
                     }                        
                }
            }
        }
            
        // Reached only after a retry choice in the check-mode or progress branch, or for a state
        // type none of the branches matched.
        return getState(byUserID, ofUserID, stateType, pageNumber, activityIndex, 
                        contentIndex, getLatest);
        
    }
    
    private static boolean isToolbar(int stateType) {
        // State type 4 is the only value treated as toolbar state by getState, saveState and
        // deleteState.
        return stateType == 4;
    }

    
    /**
     * Shows a popup over SWFpanel that will send user to retry or cancel something.
     * SWT.RETRY means retry; SWT.ABORT quits the application.
     * @return 
     */
    public static int askUserDoRetry(int TurnBackState) {
        // Starts at -1, which is returned unchanged if waiting on the panel's answer is
        // interrupted, so callers can receive a value that is neither RETRY nor the turn-back
        // state.
        int result = -1;
        String title = "Internet Connection";
        String message = "Please check your Internet connection.";
        if (Main.getSwfPanel()!=null && Main.getSwfPanel().isVisible()) {
            try {
                // The panel's box offers RETRY plus the caller's turn-back button, and the value
                // from take() is returned as the choice.
                result = Main.getSwfPanel().showMessageBox(title, message, SWT.ICON_WARNING | SWT.RETRY | TurnBackState).take();
            } catch (InterruptedException e) {
            }
        } else {
            
            // Without a visible panel, a Swing dialog is used; its second button reads "Abort" or
            // "CANCEL" for those two states and "No" for any other value.
            String cancelText = "No";
            if(TurnBackState == SWT.ABORT){
                cancelText = "Abort";
            }else if(TurnBackState == SWT.CANCEL){
                cancelText = "CANCEL";
            }
            
            Object[] options = {"Retry",
                                 cancelText};
            int n = JOptionPane.showOptionDialog(null,
                    message,
                    title,
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    options,
                    null);

            // Only the first button gives SWT.RETRY; the second button, or closing the dialog,
            // which JOptionPane reports as CLOSED_OPTION, yields the turn-back state.
            if (n == JOptionPane.YES_OPTION) {
                result = SWT.RETRY;
            } else {
                result = TurnBackState;
            }

        }

        // An ABORT answer from either dialog calls MySystem.exit(90), so callers that pass
        // SWT.ABORT never see ABORT returned here.
        if(result == SWT.ABORT){
            MySystem.exit(90);
        }
        return result;
    }
    
    /**
     * Show alert for option that available only in online mode
     * @return 
     */
    private static int alertOnlineOnly(){
        int result = -1;
        try {
          // The panel is used without the null and visibility check askUserDoRetry makes; -1 is
          // returned if the wait is interrupted, and every caller in this class ignores the
          // result.
          result = Main.getSwfPanel().showMessageBox("Internet Connection", "This feature is only available when you are working online.", SWT.ICON_INFORMATION | SWT.OK).take();
        } catch (InterruptedException e) {}
        return result;
    }

    /**
     * whether the book version is SV
     *
     * @return
     */
    public static boolean isSV() {
        // True only for BookVersion.SV; saveState sends progress states to the server only for
        // this version.
        return (BookSettings.getBookVersion() == BookVersion.SV);
    }

    public static boolean isWV_WVN() {
    	// Toolbar reads, saves and deletes reach the server only for WV or WVN books; other
    	// versions use the local store alone.
    	return BookSettings.getBookVersion() == BookVersion.WV || BookSettings.getBookVersion() == BookVersion.WVN;
    }
    
    public static String getStudentScore(int teacherID, int classID, int pageNumber, int activityIndex, int contentIndex) {
        
        try {
            
            // Student scores are online-only, so an offline hybrid user gets the alert and
            // FLASH_NO_CALLBACK.
            if(offlineAndHybridUser()){
                alertOnlineOnly();
                return Main.FLASH_NO_CALLBACK;
            }
            
            GetStudentsScore getStudentsScore = new GetStudentsScore();
            getStudentsScore.setActivityIndex(activityIndex);
            getStudentsScore.setClassID(classID);
            getStudentsScore.setContentIndex(contentIndex);
            getStudentsScore.setPageNumber(pageNumber);
            getStudentsScore.setTeacherUserID(teacherID);
            getStudentsScore.setSessionKey(sessionKey);
            
            return serviceStub.GetStudentsScore(getStudentsScore).get_return();
            
        } catch (RemoteException e) {
            Main.analyzeWSException(e, false);
            // The dialog is skipped for offline hybrid users, whose repeated call then stops at
            // the alert above.
            if(!offlineAndHybridUser()){
                askUserDoRetry(SWT.ABORT);
            }
            return getStudentScore(teacherID, classID, pageNumber, activityIndex, contentIndex);
        }
        
    }
    
    public static String insertWebLink(String description, int pageNumber, int teacherUserID, String url) {
        
        try {
            // Inserting a weblink needs the server; an offline hybrid user gets the alert and
            // FLASH_NO_CALLBACK without a request.
            if(offlineAndHybridUser()){
                alertOnlineOnly();
                return Main.FLASH_NO_CALLBACK;
            }
            InsertWeblink insertWeblink = new InsertWeblink();
            insertWeblink.setDescription(description);
            insertWeblink.setPageNumber(pageNumber);
            insertWeblink.setTeacherUserID(teacherUserID);
            insertWeblink.setUrl(url);
            insertWeblink.setSessionKey(sessionKey);
            
            
            return serviceStub.InsertWeblink(insertWeblink).get_return();
            
        } catch (RemoteException e) {
            Main.analyzeWSException(e, false);
            if(!offlineAndHybridUser()){
                askUserDoRetry(SWT.ABORT);
            }
            return insertWebLink(description, pageNumber, teacherUserID, url);
        }
        
    }
    
    /**
     * A single attempt: any RemoteException is swallowed with no dialog and no retry, so logging
     * out never blocks on the network.
     */
    public static void logoutSession() {
        
        try {
            LogoutSession logoutSession = new LogoutSession();
            logoutSession.setSessionKey(sessionKey);
            logoutSession.setUserID(UserInfo.userID);
            
            serviceStub.LogoutSession(logoutSession);
            
        } catch (RemoteException e) {
            
        }
        
    }
    
    /**
     * Returns an AuthenticationResult code or a Hybrid.saveState result; a toolbar save attempted
     * offline during a reconnect returns UnknownError so the reconnecting caller knows nothing
     * reached the server.
     */
    public static int saveState(int byUserID, int ofUserID, int stateType, String xmlStr, 
                        int pageNumber, int activityIndex, int contentIndex, boolean isHybridReconnecting) {
        
        if(isToolbar(stateType)){
            if(Main.isOffline() && isHybridReconnecting){
                 return AuthenticationResult.UnknownError.value;
            }else if(!isWV_WVN()){
                hybridReconnect();      
                return Hybrid.saveState(pageNumber, activityIndex, contentIndex, stateType, xmlStr, false);
            }
        }       
        
        SaveState saveStateObj = new SaveState();
        saveStateObj.setByUserID(byUserID);
        saveStateObj.setOfUserID(ofUserID);
        saveStateObj.setStateType(stateType);
        try {            
            // Only the copy sent to the server is URL-encoded; every Hybrid call in this method
            // receives the raw xmlStr.
            saveStateObj.setXmlStr(URLEncoder.encode(xmlStr, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            MySystem.err.println("saveState xmls string parse error");
        }
        saveStateObj.setPageNumber(pageNumber);
        saveStateObj.setActivityIndex(activityIndex);
        saveStateObj.setContentIndex(contentIndex);
        saveStateObj.setSessionKey(sessionKey);
        
        if(isToolbar(stateType)){                    
                try {                    
                    // A toolbar save is queued while offline, or while older queued states are
                    // waiting and this is not a reconnect, so a new state is not sent ahead of
                    // them; it is also saved locally with !isHybridReconnecting as the last
                    // argument.
                    if(Main.isOffline() || (Hybrid.hasStatesInQueue() && !isHybridReconnecting)){
                        Hybrid.saveToQueue(pageNumber, activityIndex, contentIndex, stateType, xmlStr);
                        return  Hybrid.saveState(pageNumber, activityIndex, contentIndex, stateType, xmlStr, !isHybridReconnecting);
                    }
                    int response = serviceStub.SaveState(saveStateObj).get_return();
                    
                    // During a reconnect the server's result is returned as is, without a local
                    // write.
                    if(isHybridReconnecting){
                        return response;
                    }
                    
                    // For an online hybrid user the server result is discarded and the result of
                    // the local save is returned instead.
                    if(UserInfo.getIsHybrid()){
                        return Hybrid.saveState(pageNumber, activityIndex, contentIndex, stateType, xmlStr, false);
                    }
                    return response;
                } catch (RemoteException e) {
                    // A fault whose cause is an XMLStreamException ends the save at once with
                    // UnknownError, skipping analyzeWSException, the dialog and the retry.
                    if(e.detail != null && e.detail.getCause() instanceof XMLStreamException){
                        trace("Queue XML parse error!");
                        return AuthenticationResult.UnknownError.value;
                    }
                    Main.analyzeWSException(e, false);
                    // An offline hybrid user gets a local save with the queue flag set, unless
                    // this is a reconnect, which gets UnknownError; other users get the
                    // abort-or-retry dialog and a repeated call.
                    if(offlineAndHybridUser()){
                        hybridReconnect();
                        return (isHybridReconnecting ? AuthenticationResult.UnknownError.value: Hybrid.saveState(pageNumber, activityIndex, contentIndex, stateType, xmlStr, !isHybridReconnecting));
                    }
                    askUserDoRetry(SWT.ABORT);
                    return saveState(byUserID, ofUserID, stateType, xmlStr, pageNumber, 
                                activityIndex, contentIndex, isHybridReconnecting);
                }
        }
        
        /*
            * Check mode
            */
        
        
       if (isCheckmode(stateType)) {
            try {

                // Check-mode saves always go straight to the server, with no local copy and no
                // queue.
                return serviceStub.SaveState(saveStateObj).get_return();

            } catch (RemoteException e) {
                Main.analyzeWSException(e, false);
                // Cancel returns NO_CALLBACK (-10) after starting a reconnect; retry repeats the
                // whole save.
                if(askUserDoRetry(SWT.CANCEL) == SWT.CANCEL){
                    hybridReconnect();
                    return NO_CALLBACK; //return -10 for cancel
                }
                return saveState(byUserID, ofUserID, stateType, xmlStr, pageNumber, 
                                activityIndex, contentIndex, isHybridReconnecting);
            }
        }
        
        
        if(isProgress(stateType)){                    
            
            // Progress saves reach the server only for SV books; any other version gets OK back
            // without anything being saved, after a reconnect is started.
            if(!isSV()){                
                hybridReconnect();
                return AuthenticationResult.OK.value; //fake insert for others version
            }
            
            try {
                // Three cases: offline during a reconnect fails with UnknownError; online with an
                // empty queue, or during a reconnect, goes to the server; all remaining cases, for
                // example online with queued states and not reconnecting, are saved locally.
                if(Main.isOffline() && isHybridReconnecting){
                    return AuthenticationResult.UnknownError.value;
                }else if(!Main.isOffline() && (!Hybrid.hasStatesInQueue() || isHybridReconnecting)){
                    int response = serviceStub.SaveState(saveStateObj).get_return();
                    // A server OK for a hybrid user also writes the local copy, and a local result
                    // of 0 or less turns the answer into UnknownError.
                    if(response == AuthenticationResult.OK.value && UserInfo.getIsHybrid()){
                        response = ((Hybrid.saveState(pageNumber, activityIndex, contentIndex, stateType, xmlStr, false) > 0) ? AuthenticationResult.OK.value : AuthenticationResult.UnknownError.value);
                    }
                    return response;
                }else{
                    // Any non-zero local result counts as success and returns OK.
                    if(Hybrid.saveState(pageNumber, activityIndex, contentIndex, stateType, xmlStr, !isHybridReconnecting) != 0){
                        hybridReconnect();
                        return AuthenticationResult.OK.value; //fake return successful response in case of success (hybrid mode) 
                    }
                    return AuthenticationResult.UnknownError.value;
                }
            } catch (RemoteException e) {
                if(e.detail != null && e.detail.getCause() instanceof XMLStreamException){
                    trace("Queue XML parse error!");
                    return AuthenticationResult.UnknownError.value;
                }
                Main.analyzeWSException(e, false);
                // After a failure an offline hybrid user still gets a local, queued save, reported
                // as OK except during a reconnect, which gets UnknownError.
                if(offlineAndHybridUser()){
                    hybridReconnect();
                    Hybrid.saveState(pageNumber, activityIndex, contentIndex, stateType, xmlStr, !isHybridReconnecting);
                    return (isHybridReconnecting ? AuthenticationResult.UnknownError.value : AuthenticationResult.OK.value);
                }
                askUserDoRetry(SWT.ABORT);
                return saveState(byUserID, ofUserID, stateType, xmlStr, pageNumber, 
                                activityIndex, contentIndex, isHybridReconnecting);
            }
        }
        
        // Reached for any state type other than 1, 2 or 4.
        trace("UNKNOWN STATE TYPE !!!!");
        return AuthenticationResult.UnknownError.value;
        
    }
    
    
    /**
     * Returns its result as a String: local results from Hybrid.deleteState, or a number such as
     * "0", "-1" or the UnknownError code.
     */
    public static String deleteState(int byUserID, int ofUserID, int stateType, String key, 
                        int pageNumber, int activityIndex, int contentIndex, boolean isHybridReconnecting) {
        
        if(isToolbar(stateType)){
            // Mirrors saveState: an offline reconnect fails, and books other than WV and WVN
            // delete only locally.
            if(Main.isOffline() && isHybridReconnecting){
                 return String.valueOf(AuthenticationResult.UnknownError.value);
            }else if(!isWV_WVN()){
                hybridReconnect();      
                return Hybrid.deleteState(pageNumber, activityIndex, contentIndex, stateType, key, false);
            }
        }  
        
        DeleteState deleteStateObj = new DeleteState();
        deleteStateObj.setByUserID(byUserID);
        deleteStateObj.setOfUserID(ofUserID);
        deleteStateObj.setStateType(stateType);
        try {
            // Only the key sent to the server is URL-encoded; the Hybrid calls receive the raw
            // key.
            deleteStateObj.setKey(URLEncoder.encode(key,"UTF-8"));
        } catch (UnsupportedEncodingException ex) {
             MySystem.err.println("saveState xmls string parse error");
        }
        deleteStateObj.setPageNumber(pageNumber);
        deleteStateObj.setActivityIndex(activityIndex);
        deleteStateObj.setContentIndex(contentIndex);
        deleteStateObj.setSessionKey(sessionKey);
        
        if(isToolbar(stateType)){                    
                try {

                    // && binds tighter than ||, so this means offline, or queued states waiting
                    // while not reconnecting; offline with any queue state deletes locally with
                    // !isHybridReconnecting as the last argument.
                    if(Main.isOffline() || Hybrid.hasStatesInQueue() && !isHybridReconnecting){
                        return Hybrid.deleteState(pageNumber, activityIndex, contentIndex, stateType, key, !isHybridReconnecting);
                    }

                    // The server's return value is not used: a reconnect gets "0", a hybrid user
                    // gets the local delete's result, and everyone else gets "-1".
                    serviceStub.DeleteState(deleteStateObj).get_return();
                    if(isHybridReconnecting){
                        return "0";
                    }
                    if(UserInfo.getIsHybrid()){
                        return Hybrid.deleteState(pageNumber, activityIndex, contentIndex, stateType, key, false);
                    }
                    return "-1";
                } catch (RemoteException e) {
                    // A fault caused by an XMLStreamException returns UnknownError with no retry,
                    // as in saveState.
                    if(e.detail != null && e.detail.getCause() instanceof XMLStreamException){
                        trace("Queue XML parse error!");
                        return String.valueOf(AuthenticationResult.UnknownError.value);
                    }
                    Main.analyzeWSException(e, false);
                    // An offline hybrid user gets a local, queued delete, or UnknownError during a
                    // reconnect; other users get the dialog and a repeated call.
                    if(offlineAndHybridUser()){
                        hybridReconnect();
                        return (isHybridReconnecting ? String.valueOf(AuthenticationResult.UnknownError.value) : Hybrid.deleteState(pageNumber, activityIndex, contentIndex, stateType, key, !isHybridReconnecting));
                    }
                    askUserDoRetry(SWT.ABORT);
                    return deleteState(byUserID, ofUserID, stateType, key, pageNumber, 
                                activityIndex, contentIndex, isHybridReconnecting);
                }
            }

        // Only toolbar states are deleted; every other state type ends here with the UnknownError
        // code as text.
        trace("UNKNOWN STATE TYPE !!!!");
        return String.valueOf(AuthenticationResult.UnknownError.value);
        
    }
    
    /**
     * The class lock makes the check-and-set of the flag atomic, so at most one reconnect thread
     * runs at a time; the worker clears the flag without the lock, and the field's volatile
     * modifier makes that visible to later callers.
     */
    public static synchronized void hybridReconnect(){
        
        if(isHybridReconnecting){ //already reconnecting
            return;
        }
        SyncAccess.isHybridReconnecting = true;
        
        (new Thread(new Runnable() { 

             @Override
             public void run() {                                                    
                 trace("Hybrid reconnect");
                 // Hybrid.authenticateSession runs first, before the server is probed, and its
                 // result is not used.
                 Hybrid.authenticateSession();
                 try {                     
                     // If the probe fails the client stays offline, the flag is cleared and the
                     // thread ends, so the next call to hybridReconnect can start a new attempt.
                     serviceStub.Connect(new Connect());
                 } catch (RemoteException ex) {
                     SyncAccess.isHybridReconnecting = false;
                     Main.setIsOffline(true);
                     return;
                 }

                 // If the offline flag is already clear, there is nothing to restore and the
                 // thread ends.
                 if(!Main.isOffline()){
                     SyncAccess.isHybridReconnecting = false;
                     return;
                 }
                 // The server answered while the flag still says offline, so the stored session
                 // key is dropped before the offline flag is re-checked.
                 setSessionKey(null);

                 setTimeOut(1);//change default time to 1 in order to perform failed timeout
                 try {
                     Thread.sleep(50);
                 } catch (InterruptedException ex1) {
                 }
                 // The stored default is restored before connect runs, so that probe uses the
                 // normal timeout.
                 setTimeOut(defaultTime);

                 // This second probe updates the offline flag and logs the result; the flag is
                 // cleared last so no new reconnect starts while this one is finishing.
                 connect();
                 SyncAccess.isHybridReconnecting = false;
             }
         })).start();
        
    }
    
 
    
    private static boolean isProgress(int stateType) {
        // State type 1 is the only value treated as progress state.
        return stateType == 1;
    }
    
    private static boolean isCheckmode(int stateType) {
        // State type 2 is the only value treated as check-mode state.
        return stateType == 2;
    }

    
    public static void updateWeblink(String description, int pageNumber, int teacherUserID, String url, int weblinkID) {
        
        try {
            // Updating a weblink needs the server; an offline hybrid user gets the alert and
            // nothing is sent.
            if(offlineAndHybridUser()){
                alertOnlineOnly();
                return;
            }
            UpdateWeblink update = new UpdateWeblink();
            update.setDescription(description);
            update.setPageNumber(pageNumber);
            update.setTeacherUserID(teacherUserID);
            update.setUrl(url);
            update.setWeblinkID(weblinkID);
            update.setSessionKey(sessionKey);
            
            serviceStub.UpdateWeblink(update);
            
        } catch (RemoteException e) {
            Main.analyzeWSException(e, false);
            // The dialog is skipped for offline hybrid users, whose repeated call then stops at
            // the alert above.
            if(!offlineAndHybridUser()){
                askUserDoRetry(SWT.ABORT);
            }
            updateWeblink(description, pageNumber, teacherUserID, url, weblinkID);

        }
        
    }

    /**
     * The code is URL-encoded and sent with the version and machine signature; OK returns the
     * response XML, any other result returns "error:" and the code, and network failures retry
     * with no dialog.
     */
    public static String CheckRegistrationCode(String code) {
        
        CheckRegistrationCode checkRegistrationCodeObj = new CheckRegistrationCode();
        
        String encodedCode =  "";
        try {
            encodedCode = URLEncoder.encode(code,"UTF-8");
        } catch (UnsupportedEncodingException ex) {
             MySystem.err.println("saveState xmls string parse error");
        }
        
        checkRegistrationCodeObj.setCode(encodedCode);
        checkRegistrationCodeObj.setVersionID(VERSION_ID);
        checkRegistrationCodeObj.setMachineSignature(Guard.getMachineID());
        
        try {
            CheckRegistrationCodeResponse checkRegistrationCodeResponse = serviceStub.CheckRegistrationCode(checkRegistrationCodeObj);
            
            if(OK == checkRegistrationCodeResponse.get_return()){
                return checkRegistrationCodeResponse.getXmlStr();
            }else{
                return "error:"+checkRegistrationCodeResponse.get_return();
            }
            
        } catch (RemoteException e) {
            Main.analyzeWSException(e, true);
            return CheckRegistrationCode(code);
        }
        
    }
    
    /**
     * The class code is URL-encoded and sent with the session key and user ID; the server's
     * integer is returned unchanged, and failures retry with no dialog.
     */
    public static int AssignStudentClassCode(String classCode) {
        
        AssignStudentClassCode assignStudentClassCodeObj = new AssignStudentClassCode();
        
        String encodedClassCode =  "";
        try {
            encodedClassCode = URLEncoder.encode(classCode,"UTF-8");
        } catch (UnsupportedEncodingException ex) {
             MySystem.err.println("saveState xmls string parse error");
        }
        
        assignStudentClassCodeObj.setClassCode(encodedClassCode);
        assignStudentClassCodeObj.setSessionKey(sessionKey);
        assignStudentClassCodeObj.setUserID(UserInfo.userID);
        
        try {
            return serviceStub.AssignStudentClassCode(assignStudentClassCodeObj).get_return();
            
        } catch (RemoteException e) {
            Main.analyzeWSException(e, true);
            return AssignStudentClassCode(classCode);
        }
        
    }
    
    /**
     * The registration XML is URL-encoded before sending; an OK result stores the new session key,
     * so the user is signed in without a separate authentication call.
     */
    public static String userRegistration(String xmlStr) {
        
        UserRegistration userRegistrationObj = new UserRegistration();
        
        String encodedXmlStr =  "";
        try {
            encodedXmlStr = URLEncoder.encode(xmlStr,"UTF-8");
        } catch (UnsupportedEncodingException ex) {
             MySystem.err.println("saveState xmls string parse error");
        }
        
        userRegistrationObj.setXmlStr(encodedXmlStr);
        userRegistrationObj.setVersionID(VERSION_ID);
        
        try {
            UserRegistrationResponse userRegistrationResponse = serviceStub.UserRegistration(userRegistrationObj);
            
            
            if(OK == userRegistrationResponse.get_return()){
                setSessionKey(userRegistrationResponse.getSessionKey());

                return userRegistrationResponse.getXmlStr();
            }else{
                return "error:"+userRegistrationResponse.get_return();
            }
            
        } catch (RemoteException e) {
            Main.analyzeWSException(e, true);
            // Network failures never show a dialog here; the same request is repeated after
            // analyzeWSException.
            return userRegistration(xmlStr);
        }
        
    }

    public static String getVersion() {
        // Returns the same constant as getAppVersion.
        return VERSION_ID;
    }
    
    public static String getSessionKey(){
        return sessionKey;
    }

    /**
     *
     * @return VERSION_ID
     */
    public static String getAppVersion() {
        return VERSION_ID;
    }
    
    public static Boolean appNeedUpdate(){
        // Update is needed only when Utils.compareVersions ranks the stored latest version above
        // VERSION_ID, so the result depends on what setAppLatestVersion last stored.
        return Utils.compareVersions(latestAppVersion, VERSION_ID) > 0;
    }

    public static void setAppLatestVersion(String latestVersion) {
        SyncAccess.latestAppVersion = latestVersion;
    }

    public static void setSessionKey(String sessionKey) {
        SyncAccess.sessionKey = sessionKey;
    }

    public static void setDefaultTimeOut(int timeOut) {
        // The new value is stored and applied at once, and it is also what hybridReconnect
        // restores after its one-millisecond probe.
        SyncAccess.defaultTime = timeOut;
        setTimeOut(timeOut);        
    }
    
    public static void cleanupTransport(){
        try {
            // Releases the shared client's transport after a call; an AxisFault is only printed.
            serviceStub._getServiceClient().cleanupTransport();
        } catch (AxisFault ex) {
            ex.printStackTrace();
        }
    }
}
