/*
 * Keeps an offline copy of a reader's activity and toolbar states for the current user and book,
 * and queues changes for upload to the server. States are written as encrypted XML files under a
 * per-user, per-book directory: the latest copy of each activity goes in cache/, numbered toolbar
 * snapshots in cache/toolbar/, and timestamped pending uploads in queue/. The static map
 * activityHash counts queued files per page and activity. Its size is the used-activity figure
 * that drives the quota alerts and is stored in the encrypted hybrid.config, which also holds
 * login data, a clock check and the penalty counter. The expected order is loadPendingQueue at
 * start (which rebuilds the map and checks the session), then saveState, deleteState or
 * saveToQueue while working, and sendOfflineQueue to drain the queue in the background.
 */
package alroria;

import alroria.crypt.Crypt;
import alroria.crypt.Guard;
import alroria.system.MySystem;
import alroria.util.Utils;
import alroria.webservices.AuthenticationResult;
import alroria.webservices.SyncAccess;
import alroria.xml.XmlDoc;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Hybrid {

    /**
     * Name of the per-user config file, encrypted with Guard.getMachineID rather than the state
     * key; it sits directly in the user's directory, not in a book directory.
     */
    private static String hybridConfigName = "hybrid.config";

    /**
     * Maps "pageNumber_activityIndex" to the number of queue files waiting for that activity. Only
     * the number of keys counts toward the quota, so repeated saves of one activity use a single
     * slot. loadPendingQueue also inserts filler keys "0", "1", …, which cannot clash with real
     * keys because those always contain an underscore.
     */
    private static HashMap<String, Integer> activityHash = new HashMap();

    private static final String CACHE = "cache/";

    private static final String QUEUE = "queue/";

    public static final String RECONNECT_ERROR = "error:hybrid_reconnect";

    /**
     * Number of filler keys added by loadPendingQueue to reach the count stored in the config;
     * clearFectiveActivities removes exactly this many and resets it.
     */
    private static int activityErrorDiff;

    /**
     * Latches that keep each quota alert to one showing. handleUsedAlerts re-arms the second alert
     * below 85% and the first below 65%, so a level has to drop well below its threshold before
     * the alert can appear again.
     */
    private static boolean showSecondAlert = true;
    private static boolean showFirstAlert = true;

    /**
     * Maximum number of toolbar snapshots kept per page, activity and content; cycleToolbar
     * deletes the oldest beyond this.
     */
    private static int TOOLBAR_CYCLE = 10;

    // Toolbar states in the order they were saved, by the counter that ends their names
    private static final Comparator<String> TOOLBAR_ORDER = Comparator.comparingInt(name -> Integer.parseInt(name.replaceAll(".xml", "").split("_")[4]));

    /**
     * Writes a state straight to the queue without touching the cache. The file is named
     * timestamp_activityType_page_activity_content.xml, and sendOfflineQueue depends on that order
     * of fields. On success the activity's counter is raised, the new count is saved to the
     * config, and the quota alerts are checked, which can end the process at 100%.
     */
    public static boolean saveToQueue(int pageNumber, int activityIndex, int contentIndex, int activityType, String state) {

        String directory = getHybridBookDir();
        String fileName = getCQFileName(pageNumber, activityIndex, contentIndex, activityType);

        fileName = directory + QUEUE + System.currentTimeMillis() + "_" + fileName + ".xml";

        boolean result = encryptStateFile(fileName, state);

        if (result) {

            String key = pageNumber + "_" + activityIndex;

            if (!activityHash.containsKey(key)) {
                activityHash.put(key, 1);
            } else {

                int value = activityHash.get(key);
                activityHash.put(key, ++value);
            }


            // A null argument makes saveHybridConfig reload the current user's config from disk,
            // so only the activity count and the clock fields change.
            saveHybridConfig(null);

            handleUsedAlerts();

            trace("Queue size: " + activityHash.size());
        }

        return result;
    }

    /**
     * Returns 1 for success and 0 for failure. Type 2 is accepted and never stored. Other
     * non-toolbar types are refused unless SyncAccess.isSV() holds. For the toolbar (type 4) the
     * return value is the number of old snapshots that cycleToolbar deleted, so it is 0 after a
     * normal save, and isLive is ignored.
     */
    public static int saveState(int pageNumber, int activityIndex, int contentIndex, int activityType, String state, boolean isLive) {

        if (activityType == 2) {
            return 1;
        }

        // activity type 4 is the toolbar
        if (activityType != 4 && !SyncAccess.isSV()) {
            return 0;
        }

        String directory = getHybridBookDir();
        String fileName = getCQFileName(pageNumber, activityIndex, contentIndex, activityType);

        // Each toolbar save gets a new numbered file (for example 4_3_-1_0_8) instead of
        // overwriting, which builds a history that cycleToolbar trims.
        if (activityType == 4) {
            fileName = getToolbarCacheNextFileName(fileName);
            state = RemoveAccents(state);
        }

        // Non-toolbar states overwrite cache/type_page_activity_content.xml, so the cache holds
        // only the latest copy. getState reads exactly this name back.
        boolean result = encryptStateFile(directory + CACHE + (activityType == 4 ? "toolbar/" : "") + fileName + ".xml", state);

        if (activityType == 4) {
            trace("Toolbar saved.");
            return cycleToolbar(pageNumber, activityIndex, contentIndex);
        }

        // When live, the result is replaced by the outcome of the queue write, so a failed cache
        // write with a successful queue write still returns 1.
        if (isLive) {
            result = encryptStateFile(directory + QUEUE + System.currentTimeMillis() + "_" + fileName + ".xml", state);
            if (result) {

                String key = pageNumber + "_" + activityIndex;

                if (!activityHash.containsKey(key)) {
                    activityHash.put(key, 1);
                } else {

                    int value = activityHash.get(key);
                    activityHash.put(key, ++value);
                }

                saveHybridConfig(null);

                handleUsedAlerts();

                trace("Queue size: " + activityHash.size());
            }

        }

        trace("Save state: " + fileName);

        return result ? 1 : 0;
    }

    /**
     * Counts this tuple's toolbar snapshots in counter order and deletes the oldest ones beyond
     * TOOLBAR_CYCLE. For example, with counters 1 to 12 present, count is 12, cyclesLeft is 2, and
     * files _1 and _2 are removed; the return value is 2.
     */
    private static int cycleToolbar(int pageNumber, int activityIndex, int contentIndex) {

        String path = getHybridBookDir() + CACHE + "toolbar/";
        File dir = new File(path);
        String[] files = dir.list();

        // Sorting by the trailing counter, and not by plain string order, matters: as text "_10"
        // would sort before "_2", and the wrong snapshots would be deleted.
        Arrays.sort(files, TOOLBAR_ORDER);

        //Action, PageNumber, ActivityIndex, ContentIndex
        int count = 0;
        int cyclesLeft = 0;

        ArrayList<String> list = new ArrayList<String>();

        for (String fileName : files) {

            String[] parts = fileName.replaceAll(".xml", "").split("_");

            int activityType = Integer.parseInt(parts[0]);
            int pageNumber_ = Integer.parseInt(parts[1]);
            int activityIndex_ = Integer.parseInt(parts[2]);
            int contentIndex_ = Integer.parseInt(parts[3]);

            if (activityType == 4 &&
                    pageNumber_ == pageNumber &&
                    activityIndex_ == activityIndex &&
                    contentIndex_ == contentIndex) {

                count++;
                list.add(fileName);

            }
        }

        if(count > TOOLBAR_CYCLE) {
            cyclesLeft = count - TOOLBAR_CYCLE;
        }

        for(int i = 0;i < cyclesLeft;i++) {
            new File(path + list.get(i)).delete();
        }

        return cyclesLeft;

    }

    /**
     * Removes the first toolbar snapshot of this tuple whose decrypted XML contains the given
     * state text, and returns that text. It returns "-1" for non-toolbar types, when nothing
     * matched, or when a file could not be decrypted. When live and a file was removed, it queues
     * a file ending in "_delete" that carries the state, which sendOfflineQueue sends as a
     * server-side delete.
     */
    public static String deleteState(int pageNumber, int activityIndex, int contentIndex, int activityType, String state, boolean isLive) {

        if (activityType != 4) {
            return "-1";
        }

        String directory = getHybridBookDir();
        String fileName = getCQFileName(pageNumber, activityIndex, contentIndex, activityType);

        boolean removed = false;

        if (activityType == 4) {
            File dir = new File(getHybridBookDir() + CACHE + "toolbar/");
            String[] files = dir.list();

            for (String fileName_ : files) {
                // Matching on the name plus "_" selects only this tuple's numbered snapshots.
                if (fileName_.contains(fileName + "_")) {

                    try {
                        String content = decryptStateFile(dir + "/" + fileName_);

                        if (content.contains(state)) {
                            new File(dir + "/" + fileName_).delete();
                            removed = true;
                            break;
                        }
                    } catch (IOException e) {

                        return "-1";
                    }


                }
            }
        }

        if (isLive && removed) {

            boolean result = encryptStateFile(directory + QUEUE + System.currentTimeMillis() + "_" + fileName + "_delete" + ".xml", state);
            if (result) {

                String key = pageNumber + "_" + activityIndex;

                if (!activityHash.containsKey(key)) {
                    activityHash.put(key, 1);
                } else {

                    int value = activityHash.get(key);
                    activityHash.put(key, ++value);
                }

                saveHybridConfig(null);

                handleUsedAlerts();

                trace("Queue size: " + activityHash.size());
            }

        }

        trace("Delete state: " + fileName);

        return removed ? state : "-1";
    }


    /**
     * Works out how much of the activity quota is used, rounded up. For example, 7 of 10 gives 70
     * and shows the first alert once. Because the branches form an else-if chain, the first call
     * at 100% or more shows the second alert while that latch is still set. Only a later call at
     * 100% or more reaches the last branch, which shows the max-reached message, closes the shell
     * and exits the process.
     */
    private static void handleUsedAlerts() {

        int percentOfUsed = (int) Math.ceil(((float) activityHash.size() / UserInfo.getMaxActivityCount()) * 100);

        trace("Used: " + percentOfUsed + "%");

        if (percentOfUsed < 85) {

            showSecondAlert = true;

            if(percentOfUsed < 65) {
                showFirstAlert = true;
            }
        }

        try {

            if(percentOfUsed >= 70 && percentOfUsed < 90 && showFirstAlert) {

                Main.getSwfPanel().showMessageBox("(" +  AuthenticationResult.HybridShortActivityFirstAlert.value + ")",
                        AuthenticationResult.HybridShortActivityFirstAlert.message,
                        34).take();

                showFirstAlert = false;
            } else if (percentOfUsed >= 90 && showSecondAlert) {

                Main.getSwfPanel().showMessageBox("(" +  AuthenticationResult.HybridShortActivitySecondAlert.value + ")",
                        AuthenticationResult.HybridShortActivitySecondAlert.message,
                        34).take();

                showSecondAlert = false;
            } else if (percentOfUsed >= 100) {
                Main.getSwfPanel().showMessageBox("(" +  AuthenticationResult.HybridMaxUsedActivityReached.value + ")",
                        AuthenticationResult.HybridMaxUsedActivityReached.message,
                        514).take();
                Main.getSwfPanel().disposeShellSync();
                MySystem.exit(0);
            }

        } catch (InterruptedException e) {

        }

    }

    /**
     * Base name type_page_activity_content shared by the cache, toolbar and queue files; for
     * example type 1, page 3, activity 2, content 0 gives "1_3_2_0".
     */
    private static String getCQFileName(int pageNumber, int activityIndex, int contentIndex, int activityType) {

        return activityType + "_" + pageNumber + "_" + activityIndex + "_" + contentIndex;

    }

    /**
     * Depends on UserInfo.userID and BookSettings.getBookID being set, so it is only meaningful
     * after login and book selection.
     */
    public static String getHybridBookDir() {
        return getHybridUserDirectory(true) + "books/" + BookSettings.getBookID() + "/";
    }

    /**
     * With false it returns the parent directory of all users, which the login, existence and
     * user-list scans walk through.
     */
    private static String getHybridUserDirectory(boolean writeUserId) {

        return "hybriddata/users/" + (writeUserId ? UserInfo.userID + "/" : "");

    }

    /**
     * Finds the highest counter among this tuple's toolbar snapshots and returns the name with
     * that counter plus one. For example, existing _1 and _7 give _8. When the directory does not
     * exist yet the counter starts at 1.
     */
    private static String getToolbarCacheNextFileName(String currentFile) {

        File dir = new File(getHybridBookDir() + CACHE + "toolbar/");

        String nextFileName = "";

        if (dir.isDirectory()) {

            String[] files = dir.list();

            int highest = 0;

            for (String fileName : files) {

                if (fileName.contains(currentFile + "_")) {

                    int offset = fileName.lastIndexOf('_');

                    int end = fileName.lastIndexOf(".xml");

                    String value = fileName.substring(offset + 1, end);


                    int toInt = Integer.valueOf(value);

                    if (toInt > highest) {
                        highest = toInt;
                    }
                }
            }

            nextFileName = currentFile + "_" + (highest + 1);

        } else {

            nextFileName = currentFile + "_" + 1;
        }

        return nextFileName;
    }

    /**
     * The encrypt and decrypt helpers are synchronized on the class, so file writes from the UI
     * thread and from the queue-sending thread do not overlap each other.
     */
    private static synchronized boolean encryptStateFile(String fileName, String state) {

        return encryptStateFile(fileName, state, "UTF-8");
    }

    private static synchronized boolean encryptStateFile(String fileName, String state, String encoding) {

        try {

            // Only IOException is caught, and it yields false. The key joins the user key and the
            // book key, so one user's files for one book can only be read back with both.
            byte[] encryptedState = Crypt.Encrypt(state.getBytes(encoding), getUserHybridCryptKey());

            Utils.writeAllBytes(fileName, encryptedState);

        } catch (IOException e) {

            trace("Could not write QC file");
            return false;
        }

        return true;
    }

    /**
     * Turns the joined text into bytes with the platform default charset, so the same charset is
     * needed for decryption to succeed.
     */
    private static byte[] getUserHybridCryptKey() {
        return (UserInfo.getUserKey() + BookSettings.getCryptKey()).getBytes();
    }

    /**
     * Offline login: walks every user directory, loads its config, and compares the root's
     * UserLoginName and UserLoginPassword attributes with the input. It returns the whole config
     * XML of the first match, or null when no user matches or the users directory cannot be
     * listed.
     */
    public static String authenticateUser(String userName, String password) {

        trace("Authenticate user.");

        File dir = new File(getHybridUserDirectory(false));

        String[] files = dir.list();

        if (files != null) {

            for (String userId : files) {

                File f = new File(getHybridUserDirectory(false) + userId);

                if (!f.isDirectory()) {
                    continue;
                }

                // getHybridConf deletes any config it fails to read or decrypt, so this scan also
                // removes such files.
                XmlDoc hybridConf = getHybridConf(userId);

                if (hybridConf == null) {
                    continue;
                }

                if (hybridConf.getFirstChild().getAttributes().getNamedItem("UserLoginName").getNodeValue().equals(userName) &&
                        hybridConf.getFirstChild().getAttributes().getNamedItem("UserLoginPassword").getNodeValue().equals(password)
                        ) {

                    return hybridConf.toXMLString();

                }
            }
        }

        return null;
    }

    /**
     * True as soon as one user directory holds a config that loads. Like the login scan, it
     * deletes configs that fail to load.
     */
    public static boolean existsHybridUser() {

        File dir = new File(getHybridUserDirectory(false));

        String[] files = dir.list();

        if (files != null) {

            for (String userId : files) {

                File f = new File(getHybridUserDirectory(false) + userId);


                if (!f.isDirectory()) {
                    continue;
                }

                XmlDoc hybridConf = getHybridConf(userId);

                if (hybridConf == null) {
                    continue;
                } else {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * After an online login the server response becomes the new config, which also gets the local
     * activity count and the clock fields.
     */
    public static void saveLiveLoginResponse(String fullResponse) {

        saveHybridConfig(fullResponse);
    }

    /**
     * Builds the config from disk (null) or from a login response, sets HybridUsedActivityCount on
     * the current book's Subscription, runs the clock check, and writes the result encrypted with
     * the machine ID. The file is written before the exit so that an increased penalty is saved.
     */
    private synchronized static void saveHybridConfig(String fullResponse) {

        XmlDoc doc = null;

        if (fullResponse == null) {
            doc = getHybridConf(String.valueOf(UserInfo.userID));
        } else {
            doc = new XmlDoc(fullResponse);
        }

        NodeList list = doc.doXPath("//Subscriptions/Subscription[@BookID=" + BookSettings.getBookID() + "]");

        Element e = (Element) list.item(0);

        if (e != null) {
            e.setAttribute("HybridUsedActivityCount", String.valueOf(activityHash.size()));
        }

        boolean close = Hybrid.checkDatePenalty(doc);

        String xml = doc.toXMLString();

        try {

            byte[] bufferContent = Crypt.Encrypt(xml.getBytes("UTF-8"), Guard.getMachineID());

            Utils.writeAllBytes(getHybridUserDirectory(true) + hybridConfigName, bufferContent);

        } catch (IOException e2) {

            trace("Counld not save " + hybridConfigName);
        }

        if (close) {
            MySystem.exit(0);
        }

    }

    /**
     * Clock check against the saved config. While offline, a clock earlier than ServerDate ends
     * the process at once. Each run where the clock is earlier than the saved lastTicks adds 1 to
     * datePenalty. With lastTicks 1000, a current time of 900 and a penalty of 2, the penalty
     * becomes 3, the alert is shown, and true is returned so that the caller saves and exits. A
     * penalty already at 3 or more at load exits at once without saving.
     */
    private static boolean checkDatePenalty(XmlDoc doc) {

        Element root = (Element) doc.getFirstChild();

        String serverDateStr = root.getAttribute("ServerDate");

        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

        Date serverDate = null;

        try {
            serverDate = formatter.parse(serverDateStr);
        } catch (ParseException e) {

            e.printStackTrace();
        }

        long serverTime = serverDate.getTime();

        long pcTicks = System.currentTimeMillis();

        String lastTicksStr = root.getAttribute("lastTicks");

        if (Main.isOffline() && serverTime > pcTicks) {

            showAlert(AuthenticationResult.HybridTimeError);

            MySystem.exit(0);
            return true;
        }

        String penaltyStr = root.getAttribute("datePenalty");

        Integer penalty = 0;

        if (!penaltyStr.equals("")) {
            penalty = Integer.parseInt(penaltyStr);
        }

        if (penalty >= 3) {

            showAlert(AuthenticationResult.HybridTimeError);
            MySystem.exit(0);
            return true;
        }

        // An empty lastTicks, as in a config built from a fresh login response, skips the
        // comparison and the penalty.
        if (!"".equals(lastTicksStr) && pcTicks < Long.valueOf(lastTicksStr)) {

            penalty++;
        }

        root.setAttribute("lastTicks", String.valueOf(pcTicks));
        root.setAttribute("datePenalty", String.valueOf(penalty));

        if (penalty >= 3) {
            showAlert(AuthenticationResult.HybridTimeError);
            return true;
        }

        return false;
    }

    /**
     * Session gate: more used activities than allowed, or a passed validity time for the selected
     * book, shows an alert and exits the process. Here a count equal to the maximum still passes,
     * but loadPendingQueue treats the same count as reached.
     */
    public static AuthenticationResult authenticateSession() {

        AuthenticationResult result = AuthenticationResult.OK;

        if (activityHash.size() > UserInfo.getMaxActivityCount()) {

            result = AuthenticationResult.HybridMaxUsedActivityReached;
        } else if (BookSettings.getBookID() != null && BookSettings.getValidTill() < System.currentTimeMillis()) {

            result = AuthenticationResult.SubscriptionExpired;
        }

        if (!result.equals(AuthenticationResult.OK)) {

            showAlert(result);
            MySystem.exit(0);
        }

        return result;
    }

    /**
     * Uses the panel's message box only while the panel is visible and waits for the user to close
     * it before disposing the shell; otherwise it falls back to Utils.ShowMessage.
     */
    private static void showAlert(AuthenticationResult result) {

        if (Main.getSwfPanel() != null && Main.getSwfPanel().isVisible()) {
            try {
                Main.getSwfPanel().showMessageBox("Error (" + result.value + ")",
                        result.message,
                        32).take();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Main.getSwfPanel().disposeShellSync();
        } else {
            Utils.ShowMessage(result);
        }
    }

    /**
     * Reads the activity count last stored for the current book, giving 0 when there is no
     * Subscription for the book or the attribute is empty. loadPendingQueue compares it with the
     * rebuilt map.
     */
    private static int getConfActivityCount() {

        XmlDoc doc = getHybridConf(null);
        NodeList list = doc.doXPath("//Subscriptions/Subscription[@BookID=" + BookSettings.getBookID() + "]");
        Element e = (Element) list.item(0);

        if (e != null) {

            String val = e.getAttribute("HybridUsedActivityCount");
            if ("".equals(val)) {
                return 0;
            }

            return Integer.valueOf(val);
        }

        return 0;
    }

    /**
     * Loads and decrypts a user's config, using the current user when userId is null. Any failure
     * deletes the file and returns null, so a damaged config is never read twice.
     */
    private synchronized static XmlDoc getHybridConf(String userId) {

        File hfile = new File(getHybridUserDirectory(false) + "/" + (userId == null ? UserInfo.userID : userId) + "/" + hybridConfigName);

        if (hfile.exists()) {
            try {
                byte[] bufferContent = Utils.readAllBytes(hfile);

                bufferContent = Crypt.Decrypt(bufferContent, Guard.getMachineID());

                XmlDoc doc = new XmlDoc();

                doc.loadString(new String(bufferContent, "UTF-8"));

                return doc;

            } catch (Exception ioex) {
                trace("Could not load hybrid.config");
                hfile.delete();
                return null;
            }
        }

        return null;
    }

    /**
     * Drains the queue on a background thread and returns at once. The filler keys are dropped
     * first, so the map then reflects only real queue files. Each pass lists the directory again
     * and sends the oldest file, so files added while sending are also picked up.
     */
    public static void sendOfflineQueue() {

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {

                Hybrid.clearFectiveActivities();

                String directory = getHybridBookDir();

                File queueDir = new File(directory + QUEUE);

                if (queueDir.exists()) {

                    trace("Starting to send queue");

                    while (queueDir.list().length > 0) {

                        try {

                            String[] files = queueDir.list();
                            // Names start with the timestamp, so timestamps of equal length sort
                            // lexically in time order and uploads keep the order of the saves.
                            Arrays.sort(files);

                            String fileName = files[0];

                            String state = decryptStateFile(directory + QUEUE + fileName);

                            // timestamp_activityType_pageNumber_activityIndex_contentIndex[_delete]
                            String[] parts = fileName.replaceAll(".xml", "").split("_");

                            int activityType = Integer.parseInt(parts[1]);
                            int pageNumber = Integer.parseInt(parts[2]);
                            int activityIndex = Integer.parseInt(parts[3]);
                            int contentIndex = Integer.parseInt(parts[4]);

                            int result;

                            // A sixth part "delete" marks an entry from deleteState. While online,
                            // its result is counted as OK whatever the server returned, so the
                            // entry is removed from the queue either way.
                            if (parts.length == 6 && parts[5].equals("delete")) {
                                String deleteResult = SyncAccess.deleteState(UserInfo.userID, UserInfo.userID, activityType, state, pageNumber, activityIndex, contentIndex, true);
                                boolean success = deleteResult.equals(state);
                                result = success ? AuthenticationResult.OK.value : -1;

                                if(!Main.isOffline()) {
                                    result = AuthenticationResult.OK.value;
                                }

                            } else {
                                result = SyncAccess.saveState(UserInfo.userID, UserInfo.userID, activityType, state, pageNumber, activityIndex, contentIndex, true);
                            }

                            // On success the file is removed and the activity's counter lowered;
                            // at 1 the key is removed, which frees the quota slot. Any failure
                            // stops the loop and leaves the file at the head for the next run.
                            if (result == AuthenticationResult.OK.value) {

                                new File(directory + QUEUE + fileName).delete();

                                String key = pageNumber + "_" + activityIndex;

                                if (activityHash.containsKey(key)) {

                                    int value = activityHash.get(key);

                                    if (value > 1) {
                                        activityHash.put(key, --value);
                                    } else {
                                        activityHash.remove(key);
                                    }

                                }

                                Hybrid.saveHybridConfig(null);

                            } else {

                                break;
                            }

                        } catch (IOException e) {

                            trace("Send offline queue, error decrypting state file.");
                            break;
                        }
                    }
                }

                trace("Finished sending queue.");

            }
        });

        t.start();

    }

    /**
     * Reads back states from the cache. For a non-toolbar type it returns the single file with the
     * exact base name, or "" when none exists. For the toolbar it returns all snapshots of the
     * tuple in counter order, wrapped in one ToolbarStates element. A missing cache directory
     * gives "" even for the toolbar, and any read error also gives "".
     */
    public static String getState(int pageNumber, int activityIndex, int contentIndex, int activityType) {

        if (activityType == 2) {
            return "";
        }

        String directory = getHybridBookDir();
        String fileName = getCQFileName(pageNumber, activityIndex, contentIndex, activityType);

        StringBuilder state = new StringBuilder();

        boolean error = false;

        try {

            String cachePath = directory + CACHE + (activityType == 4 ? "toolbar/" : "");

            File cacheDir = new File(cachePath);

            if (cacheDir.exists()) {

                if (activityType == 4) {
                    state.append("<ToolbarStates>");
                }

                String[] files = cacheDir.list();

                Arrays.sort(files, activityType == 4 ? TOOLBAR_ORDER : Comparator.naturalOrder());

                for (String stateFile : files) {

                    // The toolbar match needs the "_" that comes before the counter; other types
                    // need an exact name, so content 1 does not match a file for content 10.
                    if (stateFile.startsWith(fileName + (activityType == 4 ? "_" : ".xml"))) {

                        state.append(decryptStateFile(cachePath + stateFile));

                        if (activityType != 4) {
                            break;
                        }
                    }

                }

                if (activityType == 4) {
                    state.append("</ToolbarStates>");
                }
            }
        } catch (IOException e) {
            trace("Could not load state");

            error = true;
        }

        trace("Get state " + fileName);

        return error ? "" : state.toString();
    }

    /**
     * Merges server toolbar snapshots into the local ones by their date attribute, parsed in a
     * fixed US-locale format. Local snapshots are read first, so on equal dates the local copy
     * wins. If any server snapshot was new, all local files of the tuple are deleted and rewritten
     * numbered 1, 2, … in date order. Local files whose date fails to parse are left out of the
     * map and so are not rewritten. The merged state is then returned through getState.
     */
    public static String syncToolbars(String state, int pageNumber, int activityIndex, int contentIndex) {

        // An empty server state means there is nothing to merge, so the local states are returned
        // unchanged.
        if("".equals(state)) {

            return getState(pageNumber, activityIndex, contentIndex, 4);
        }

        Hashtable<Date, String> localStates = new Hashtable<Date, String>();

        String directory = getHybridBookDir();

        String stateFileName = getCQFileName(pageNumber, activityIndex, contentIndex, 4);


        SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM d HH:mm:ss 'GMT'Z yyyy", Locale.US);

        try {

            String cachePath = directory + CACHE + "toolbar/";

            File cacheDir = new File(cachePath);

            if (cacheDir.exists()) {

                String[] files = cacheDir.list();

                Arrays.sort(files);

                for (String stateFile : files) {

                    if (stateFile.startsWith(stateFileName + "_")) {

                        String localState = decryptStateFile( cachePath + stateFile, "UTF-8");

                        XmlDoc localStateDoc = new XmlDoc(localState);

                        try {
                            Date date = sdf.parse(localStateDoc.getW3cDoc().getDocumentElement().getAttribute("date"));
                            if(!localStates.containsKey(date)) {
                                localStates.put(date, localState);
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                            trace("SyncToolbars: " + e.getMessage());
                        }
                    }
                }
            }
        } catch (IOException e) {
            trace("Could not load toolbar state");
        }

        boolean localChanged = false;

        XmlDoc newStateDoc = new XmlDoc(state);
        NodeList newStates = newStateDoc.doXPath("//ToolbarState");
        int newStatesLength = newStates.getLength();

        for(int i = 0;i < newStatesLength;i++) {

           Node toolbarState = newStates.item(i);

           String dateStr = toolbarState.getAttributes().getNamedItem("date").getNodeValue();


           try {
               Date date = sdf.parse(dateStr);
               if(!localStates.containsKey(date)) {
                   localStates.put(date, Utils.xmlToString(toolbarState));
                   localChanged = true;
               }
           } catch (ParseException e) {
               e.printStackTrace();
           }
        }

        if(localChanged) {

            String path = getHybridBookDir() + CACHE + "toolbar/";
            File dir = new File(path);

            if(!dir.exists()) {

                dir.mkdirs();
            }

            String[] files = dir.list();

            for (String fileName : files) {

                String[] parts = fileName.replaceAll(".xml", "").split("_");

                int activityType = Integer.parseInt(parts[0]);
                int pageNumber_ = Integer.parseInt(parts[1]);
                int activityIndex_ = Integer.parseInt(parts[2]);
                int contentIndex_ = Integer.parseInt(parts[3]);

                if (activityType == 4 &&
                        pageNumber_ == pageNumber &&
                        activityIndex_ == activityIndex &&
                        contentIndex_ == contentIndex) {

                    File toolbarFile = new File(path + fileName);

                    toolbarFile.delete();
                }
            }

            // The rewrite numbers the snapshots by date, so the counter order that TOOLBAR_ORDER
            // uses matches time order after a sync. It is not trimmed to TOOLBAR_CYCLE here.
            Date[] toolbarStateDates = localStates.keySet().toArray(new Date[]{});

            Arrays.sort(toolbarStateDates);

            int count = 1;

            String toolbarFileName = getCQFileName(pageNumber, activityIndex, contentIndex, 4);

            for(Date date : toolbarStateDates) {

                encryptStateFile(path + toolbarFileName + "_" + count + ".xml", RemoveAccents(localStates.get(date)),  "UTF-8");
                count++;
            }



        }

        trace("SyncToolbars " + stateFileName);

        return getState(pageNumber, activityIndex, contentIndex, 4);
    }

    /**
     * Starts from an empty HasToolbar element and fills it with the pages that have page-level
     * toolbar snapshots.
     */
    public static String getBookData() {

        return appendHasToolbar("<BookData><HasToolbar/></BookData>");
    }

    private static synchronized String decryptStateFile(String fileName) throws IOException {

        return decryptStateFile(fileName, "UTF-8");
    }

    /**
     * Decrypts with the same user-and-book key used by encryptStateFile; a wrong key or a corrupt
     * file is expected to show up as an IOException, which callers treat as a read failure.
     */
    private static synchronized String decryptStateFile(String fileName, String encoding) throws IOException {
        return new String(Crypt.Decrypt(Utils.readAllBytes(fileName), getUserHybridCryptKey()), encoding);
    }

    private static void trace(String msg) {
        MySystem.out.println("HYBRID   : " + msg);
    }

    /**
     * Start-up step: checks the session (which may exit), then rebuilds activityHash from the
     * queue file names. parts[2] and parts[3] are the page number and activity index, so the keys
     * match the ones the save methods use. It returns OK only while the used count stays below the
     * maximum.
     */
    public static AuthenticationResult loadPendingQueue() {

        AuthenticationResult sessionOk = Hybrid.authenticateSession();

        if (!sessionOk.equals(AuthenticationResult.OK)) {
            return sessionOk;
        }

        String directory = getHybridBookDir();

        File queueDir = new File(directory + QUEUE);

        if (queueDir.exists()) {

            String[] files = queueDir.list();

            for (String bookPageName : files) {

                String[] parts = bookPageName.replaceAll(".xml", "").split("_");

                int loginId = Integer.parseInt(parts[2]);
                int book_id = Integer.parseInt(parts[3]);

                String key = loginId + "_" + book_id;

                if (!activityHash.containsKey(key)) {
                    activityHash.put(key, 1);
                } else {

                    int value = activityHash.get(key);
                    activityHash.put(key, ++value);
                }
            }

        }

        // Pad the map up to the count stored in the config if queue files went missing
        activityErrorDiff = Hybrid.getConfActivityCount() - activityHash.size();

        if (activityErrorDiff > 0) {

            MySystem.out.println("Some one was messing around with the queue files.");

            for (int i = 0; i < activityErrorDiff; i++) {
                activityHash.put(String.valueOf(i), 0);
            }

        }

        if (activityHash.size() < UserInfo.getMaxActivityCount()) {
            return AuthenticationResult.OK;
        }

        return AuthenticationResult.HybridMaxUsedActivityReached;
    }

    /**
     * Checks for a pending save for the exact tuple. Queue names end in
     * "_type_page_activity_content.xml", so delete entries, which end in "_delete.xml", are not
     * matched. A missing queue directory gives false.
     */
    public static boolean hasQueue(int pageNumber, int activityIndex, int contentIndex, int activityType) {

        String directory = getHybridBookDir();

        String fileName = "_" + getCQFileName(pageNumber, activityIndex, contentIndex, activityType) + ".xml";

        String[] files = new File(directory + QUEUE).list();

        return files != null && Arrays.stream(files).anyMatch(name -> name.endsWith(fileName));
    }

    /**
     * Tells whether any toolbar snapshot exists for the page and activity, and for contentIndex
     * unless it is -1, which means any content. For "4_3_2_5_1.xml" the prefix "4_3_2_" is
     * stripped and the text before the next "_" gives content 5.
     */
    public static Boolean hasToolbarIndications(int pageNumber, int activityIndex, int contentIndex) {

        File toolbarDir = new File(getHybridBookDir() + CACHE + "toolbar/");

        if (toolbarDir.isDirectory()) {

            String[] fileNames = toolbarDir.list();

            for (String fileName : fileNames) {

                String prefix = "4_" + pageNumber + "_" + activityIndex + "_";

                if (fileName.startsWith(prefix)) {

                    String offset = fileName.replace(prefix, "");

                    offset = offset.substring(0, offset.indexOf('_'));

                    int toInt = Integer.valueOf(offset);

                    if(contentIndex == -1 || contentIndex == toInt) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Builds a Contents element listing each distinct content index that has toolbar snapshots,
     * with the same prefix parsing and -1 wildcard as hasToolbarIndications; the map only stops
     * duplicates.
     */
    public static String getToolbarIndications(int pageNumber, int activityIndex, int contentIndex) {

        String pages = "<Contents>";

        File toolbarDir = new File(getHybridBookDir() + CACHE + "toolbar/");

        if (toolbarDir.isDirectory()) {

            String[] fileNames = toolbarDir.list();

            HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();

            for (String fileName : fileNames) {

                String prefix = "4_" + pageNumber + "_" + activityIndex + "_";

                if (fileName.startsWith(prefix)) {

                    String offset = fileName.replace(prefix, "");

                    offset = offset.substring(0, offset.indexOf('_'));

                    int toInt = Integer.valueOf(offset);

                    if(!(contentIndex == -1 || contentIndex == toInt)) {
                        continue;
                    }

                    if (!map.containsKey(toInt)) {
                        map.put(toInt, toInt);

                        pages += "<Content Index=\"" + toInt + "\" HasToolbar=\"true\"/>";
                    }
                }
            }
        }

        pages += "</Contents>";

        return pages;
    }

    /**
     * Undoes the padding from loadPendingQueue. Because it removes exactly activityErrorDiff keys,
     * a second call does nothing once the value has been reset to 0.
     */
    public static void clearFectiveActivities() {

        for (int i = 0; i < activityErrorDiff; i++) {
            activityHash.remove(String.valueOf(i));
        }

        activityErrorDiff = 0;
    }

    /**
     * Makes sure the response has a HasToolbar element under its root, then adds one Page element
     * per distinct page that has a toolbar snapshot with activity index -1, which is the
     * page-level toolbar.
     */
    public static String appendHasToolbar(String response) {

        XmlDoc doc = new XmlDoc(response);
        Node hasToolbar = doc.doXPath("/BookData/HasToolbar").item(0);

        if (hasToolbar == null) {
            hasToolbar = doc.addNode(doc.getFirstChild(), "HasToolbar");
        }

        File toolbarDir = new File(getHybridBookDir() + CACHE + "toolbar/");

        HashMap<Integer, Object> pages = new HashMap<Integer, Object>();

        if (toolbarDir.isDirectory()) {

            String[] toolbarStates = toolbarDir.list();

            for (String toolbarState : toolbarStates) {

                String[] parts = toolbarState.replaceAll(".xml", "").split("_");

                int activityType = Integer.parseInt(parts[0]);
                int pageNumber = Integer.parseInt(parts[1]);
                int activityIndex = Integer.parseInt(parts[2]);


                if (activityType == 4 && activityIndex == -1) {

                    if (!pages.containsKey(pageNumber)) {
                        pages.put(pageNumber, null);
                        Element pageE = doc.addNode(hasToolbar, "Page");
                        pageE.setAttribute("Number", String.valueOf(pageNumber));
                    }
                }

            }

        }

        return doc.toXMLString();
    }

    /**
     * Includes any filler keys, so it matches the quota figure used for alerts and for the stored
     * config count.
     */
    public static int getUsedActivityCount() {
        return activityHash.size();
    }

    /**
     * True only when the queue directory exists and holds at least one file.
     */
    public static boolean hasStatesInQueue() {
        String directory = getHybridBookDir();
        File queueDir = new File(directory + QUEUE);

        if (queueDir.exists()) {
            return queueDir.list().length > 0;
        }

        return false;
    }

    /**
     * Returns the login names of all users whose config loads; as in the other scans, configs that
     * fail to load are deleted along the way.
     */
    public static Object[] getUserList() {

        LinkedList<String> list = new LinkedList<String>();

        File dir = new File(getHybridUserDirectory(false));

        String[] files = dir.list();

        if (files != null) {

            for (String userId : files) {

                File f = new File(getHybridUserDirectory(false) + userId);

                if (!f.isDirectory()) {
                    continue;
                }

                XmlDoc hybridConf = getHybridConf(userId);

                if(hybridConf != null) {

                    String un = hybridConf.getFirstChild().getAttributes().getNamedItem("UserLoginName").getNodeValue();

                    list.add(un);
                }


            }
        }
        return list.toArray();
    }

    /**
     * Replaces common accented Latin letters, ñ, ç and the Spanish inverted marks with plain ASCII
     * characters. It is applied to every toolbar snapshot before it is written, both in saveState
     * and in syncToolbars.
     */
    public static String RemoveAccents(String pTexto){

        pTexto = pTexto.replaceAll("[àáâãäåã]","a");
        pTexto = pTexto.replaceAll("[ÀÁÂÃÄÅÃ]","A");
        pTexto = pTexto.replaceAll("[èéêë]","e");
        pTexto = pTexto.replaceAll("[ÈÉÊË]","E");
        pTexto = pTexto.replaceAll("[ìíîï]","i");
        pTexto = pTexto.replaceAll("[ÌÍÎÏ]","I");
        pTexto = pTexto.replaceAll("[òóöôõø]","o");
        pTexto = pTexto.replaceAll("[ÒÓÖÔÕØ]","O");
        pTexto = pTexto.replaceAll("[ùúûü]","u");
        pTexto = pTexto.replaceAll("[ÙÚÛÜ]","U");
        pTexto = pTexto.replaceAll("[ýÿ]","y");
        pTexto = pTexto.replaceAll("[ÝŸ]","Y");
        pTexto = pTexto.replace('ç','c');
        pTexto = pTexto.replace('Ç','C');
        pTexto = pTexto.replace('ñ','n');
        pTexto = pTexto.replace('Ñ','N');
        pTexto = pTexto.replace('¿','?');
        pTexto = pTexto.replace('¡','!');

        return pTexto;
    }


}
