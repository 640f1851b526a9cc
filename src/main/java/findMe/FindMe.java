/*
 * Runs the application's life cycle and its navigation. startApp loads the images, shows the
 * splash, reads the stored profile and contacts, and builds the main menu. After that,
 * commandAction routes each command by identity, label or screen type to mainMenu, listSelected,
 * cardSelected or sendForm, and these build the next screen and make it current. Popups share one
 * queue: eventOccured appends to it, the head is shown on the UI thread, and eventCompleted
 * removes one entry and shows the next. The user's own Friend and the sorted contacts are cached
 * in fields and reread from DataStore on request, and screens record where back should lead, with
 * the main list as the fallback.
 */
package findMe;

import components.PopupElement;

import findMe.task.TaskScreen;

import gps.Location;
import gps.LocationProvider;

import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import javax.bluetooth.RemoteDevice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import screens.ListScreen;
import screens.MainListScreen;

import unnamed.*;

/**
 * The MIDlet: loads the images, shows the splash, builds the main menu, keeps the stored contacts
 * and the user's own profile, shows the popups and dispatches the commands of the screens it
 * listens to.
 */
public class FindMe extends MIDlet implements CommandListener
{
    /**
     * The language sent with the server requests and the promotion code sent with the registration.
     */
    public static final int LANGUAGE = 0;
    public static final long PROMOTION = 0;

    /**
     * Set by the constructor so getInstance returns the running MIDlet; it stays null until the
     * MIDlet has been constructed.
     */
    private static FindMe instance;

    /**
     * One shared back command; commandAction recognises it by identity and picks the return screen
     * from the type of the screen it came from.
     */
    public Command backCommand = new Command("back", Command.BACK, 1);
    public MainListScreen mainList;

    public Image logoSmall, logoMessages, logoWhere, logoFriends, logoTodo, logoProfile, logoPlaces, logoHistory;
    public Image bulletSmall, bulletOnlineUser, defaultProfileImage, defaultPlaceImage;
    /**
     * Splash frames; the synchronize row and sync use the last frame of this array as their still
     * image.
     */
    public Image[] animatedStart;

    /**
     * Cached events for the today's events row; while this holds anything, the row reopens them
     * instead of starting a new fetch.
     */
    public Vector todaysEvents = new Vector();
    /**
     * nearPlaces backs lists of kind 22 and shownMessages the message lists of kinds 15 to 17;
     * listSelected indexes both by the selected row, so they must line up with the rows shown.
     */
    public Vector nearPlaces, shownMessages;
    /**
     * Reused for the message lists and read by the set current GPS place command, which selects
     * its current row.
     */
    public ListScreen resultList;
    /**
     * Copied into the user's Friend on every getMe call.
     */
    public String status;
    public LocationProvider provider;
    public Location curLocation;

    /**
     * At most 200 lines for showLog; both log and showLog lock it while touching it.
     */
    private Vector logLines = new Vector();
    /**
     * Popup queue: element 0 is the popup on screen, later ones wait in arrival order.
     */
    private Vector popups = new Vector();
    /**
     * Cached own profile; a createdAt of -1 marks that no registration id is stored.
     */
    private Friend me;
    /**
     * Lazily filled, sorted contacts; rows of contactList are mapped to it by index.
     */
    private Vector storageFriends;
    private FindMeClient client;
    private BluetoothServer server;
    private SyncThread splash;
    private TaskScreen taskScreen;
    private ListScreen foundPeople, logScreen;
    /**
     * Screen that was current when showLog opened, restored by the back command on the log screen.
     */
    private Displayable logReturn;
    /**
     * Set by noBluetoothAvailable and cleared at the start of each activateUZone; while it is set,
     * getServerUrl returns null.
     */
    private boolean bluetoothOff;
    private ListScreen contactList;
    /**
     * Set by the introduce row of a contact card: introduced is the contact offered, introduceTo
     * the people listed, in row order, for the introduce command.
     */
    private Friend introduced;
    private Friend[] introduceTo;
    /**
     * Device of the selected people-nearby row that has no app user, handed to the form filler in
     * deviceForm.
     */
    private RemoteDevice zoneDevice;

    /**
     * Created lazily by the get_ methods; until a getter has run, the field is null and
     * commandAction's identity tests against it do not match.
     */
    private Command exitCommand, register, setCurrentGPSPlace, addToMyPlaces, inviteNonUser, nonFriendMessage,
        commonIndustry, deleteNonUser, considerFriend, commonFriends, commonGroups, refreshNow;
    /**
     * Handed to FriendMenuUpdater for the people nearby list; commandAction handles both and
     * refreshes that list's menu afterwards.
     */
    private Command followCommand = new Command("follow", Command.ITEM, 3);
    private Command unfollowCommand = new Command("unfollow", Command.ITEM, 3);

    public FindMe()
    {
        instance = this;
    }

    public static FindMe getInstance()
    {
        return instance;
    }

    public Display getDisplay()
    {
        return Display.getDisplay(this);
    }

    public void startApp()
    {
        // Once mainList exists the method returns at once, so a resume after pauseApp keeps every
        // screen and all state instead of rebuilding them.
        if(mainList != null) return;
        // Images load first because the splash frames, the busy image and ListScreen's default
        // bullet are needed before any screen is built.
        logoSmall = loadImage("/logo.png");
        logoMessages = loadImage("/messages.png");
        logoWhere = loadImage("/where.png");
        logoFriends = loadImage("/friends.png");
        logoTodo = loadImage("/todo.png");
        logoProfile = loadImage("/profile.png");
        logoPlaces = loadImage("/places.png");
        logoHistory = loadImage("/history.png");
        bulletSmall = loadImage("/bullet.png");
        bulletOnlineUser = loadImage("/online.png");
        defaultProfileImage = loadImage("/me.png");
        defaultPlaceImage = loadImage("/place.png");
        animatedStart = new Image[]{loadImage("/start0.png"), loadImage("/start1.png")};
        TaskScreen.busyImage = loadImage("/busy.png");
        ListScreen.setDefaultImage(bulletSmall);

        splash = new SyncThread(animatedStart, "starting", true);
        getDisplay().setCurrent(splash);

        // Settings and contacts are read while the splash is up; the client must exist before the
        // main list, since its commands use it.
        DataStore.loadImageSetting();
        getStorageFriends();
        client = new FindMeClient();

        mainList = new MainListScreen(logoSmall, 2, bulletSmall);
        // These labels double as the keys of mainMenu, which matches rows by exact text; renaming
        // one here needs the same change there.
        String[] rows = {"people nearby", "contacts", "messages", "where am I", "today's events", "history",
            "my profile", "synchronize", "my status", "uBlog", "invite a friend", "my files", "exit"};
        for(int i = 0; i < rows.length; i++)
            mainList.append(rows[i], bulletSmall);
        exitCommand = new Command("exit", Command.EXIT, 9);
        mainList.addCommand(exitCommand);
        mainList.setCommandListener(this);

        try
        {
            // The splash stays up for its animation and the start sound.
            Thread.sleep(1500);
        }
        catch(InterruptedException e)
        {
        }
        // The splash stops before the main list becomes current, and the welcome popup is queued
        // after that, so showPopup finds the main list to host it.
        splash.stop();
        getDisplay().setCurrent(mainList);
        // No stored id means not registered yet; the popup's listener is an EditProfileAction.
        if(getMe().createdAt == -1)
        {
            PopupElement p = new PopupElement("welcome! please register to use this application.", true, "register", "quit");
            p.listener = new EditProfileAction();
            eventOccured(p);
        }
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        // Each part is checked for null because it may not exist: the server is made only in
        // activateUZone, and the rest only once startApp got that far.
        if(server != null) server.stopServer();
        if(client != null) client.stopSearch();
        if(splash != null) splash.stop();
        if(provider != null) provider.cancel();
    }

    public void exitMIDlet()
    {
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * On a missing resource the name is logged and a blank 1 by 1 image is returned, so start-up
     * goes on with an empty picture instead of failing.
     */
    private Image loadImage(String name)
    {
        try
        {
            return Image.createImage(name);
        }
        catch(IOException e)
        {
            log("missing image " + name);
            return Image.createImage(1, 1);
        }
    }

    /////////////////////////////////////////////////////////////////////////
    // log

    public void log(String msg)
    {
        synchronized(logLines)
        {
            // String.valueOf turns a null message into "null"; once more than 200 lines are held
            // the oldest is dropped, so the 201st call removes the first line.
            logLines.addElement(String.valueOf(msg));
            if(logLines.size() > 200) logLines.removeElementAt(0);
        }
        System.out.println(msg);
    }

    public void showLog()
    {
        // The screen to return to is saved before the log screen replaces it.
        logReturn = getDisplay().getCurrent();
        // A new screen each time holding a snapshot of the lines; lines logged later appear only
        // when showLog runs again.
        logScreen = new ListScreen();
        synchronized(logLines)
        {
            for(int i = 0; i < logLines.size(); i++)
                logScreen.append((String)logLines.elementAt(i), null);
        }
        logScreen.addCommand(backCommand);
        logScreen.setCommandListener(this);
        getDisplay().setCurrent(logScreen);
    }

    /////////////////////////////////////////////////////////////////////////
    // popups

    /**
     * Shows the popup on the current screen where it can host one, else on the main list; a popup
     * that comes while another is up waits until that one is completed.
     */
    public void eventOccured(PopupElement popup)
    {
        synchronized(popups)
        {
            // The same popup queued twice is ignored; it shows at once only if the queue was
            // empty, otherwise it waits for eventCompleted.
            if(popups.contains(popup)) return;
            popups.addElement(popup);
            if(popups.size() == 1) showPopup(popup);
        }
    }

    public void eventCompleted(PopupElement popup)
    {
        synchronized(popups)
        {
            int index = popups.indexOf(popup);
            // Completing a popup that is not queued does nothing.
            if(index < 0) return;
            popups.removeElementAt(index);
            // Only removing the head dismisses it and shows the next; a waiting popup is just
            // dropped. Queue A, B, C: completing B leaves A on screen; completing A then shows C.
            if(index == 0)
            {
                popup.dismiss();
                // the people nearby may have changed under the popup: the menu follows the selected row again
                if(popup.closeHandler == foundPeople) foundPeople.afterKeyAction.send();
                if(popups.size() > 0) showPopup((PopupElement)popups.elementAt(0));
            }
        }
    }

    /**
     * Runs on the UI thread after the screen changes asked for before it, so the popup goes to
     * the screen the user is about to see.
     */
    private void showPopup(final PopupElement popup)
    {
        getDisplay().callSerially(new Runnable()
        {
            public void run()
            {
                synchronized(popups)
                {
                    // The popup may have been completed, or another put ahead of it, before this
                    // runs, so it is shown only while still first.
                    if(popups.indexOf(popup) != 0) return;
                    Displayable d = getDisplay().getCurrent();
                    // A screen that cannot host popups is replaced by the main list, which then
                    // becomes the close handler.
                    if(!(d instanceof PopupListener))
                    {
                        d = mainList;
                        getDisplay().setCurrent(d);
                    }
                    // eventCompleted compares closeHandler with foundPeople to decide whether that
                    // list's menu needs refreshing.
                    popup.closeHandler = (PopupListener)d;
                    popup.closeHandler.show(popup);
                }
            }
        });
    }

    /////////////////////////////////////////////////////////////////////////
    // me and the stored contacts

    public Friend getMe()
    {
        // Until registration has stored an id, every call looks for it again.
        if(me == null || me.createdAt == -1) updateMe();
        // The status is copied on every call, so the returned Friend carries the latest status
        // text.
        me.statusText = status;
        return me;
    }

    public void updateMe()
    {
        // A fresh Friend is filled from the stored id, nickname and version; a missing value keeps
        // its default, and createdAt stays -1 when the id is absent or does not parse.
        Friend f = new Friend();
        f.createdAt = -1;
        try
        {
            byte[] val = DataStore.readProfileValue("id");
            if(val != null) f.createdAt = Long.parseLong(new String(val));
            val = DataStore.readProfileValue("nickname");
            if(val != null) f.nickname = new String(val);
            val = DataStore.readProfileValue("version");
            if(val != null) f.version = Integer.parseInt(new String(val));
        }
        catch(Exception e)
        {
            log("profile: " + e);
        }
        // The field is replaced only at the end, so readers of me see the previous Friend until
        // this one is complete.
        me = f;
    }

    public Vector getStorageFriends()
    {
        if(storageFriends == null)
        {
            // The field is assigned before updateStorageFriends runs, so that method's own call to
            // getStorageFriends finds it and does not come back here.
            storageFriends = new Vector();
            updateStorageFriends();
        }
        return storageFriends;
    }

    public void updateStorageFriends()
    {
        try
        {
            // Loading and sorting happen before the clear, so if loadFriends throws, the previous
            // contents remain. The same Vector is refilled, so references returned earlier see the
            // new contents.
            Vector v = DataStore.loadFriends();
            Utils.sortVector(v);
            getStorageFriends().removeAllElements();
            for(int i = 0; i < v.size(); i++)
                storageFriends.addElement(v.elementAt(i));
        }
        catch(StorageException e)
        {
            log("contacts: " + e.getMessage());
        }
    }

    public Friend getStorageFriend(long createdAt)
    {
        // Linear search by createdAt; it returns the first match, or null when no stored contact
        // has that id.
        Vector v = getStorageFriends();
        for(int i = 0; i < v.size(); i++)
        {
            Friend f = (Friend)v.elementAt(i);
            if(f.createdAt == createdAt) return f;
        }
        return null;
    }

    public boolean isFriend(long createdAt)
    {
        return getStorageFriend(createdAt) != null;
    }

    public void updateFriendDetails()
    {
        // Only acts while a FriendCard is showing: it swaps in the stored Friend of the same id if
        // one exists and repaints the card either way.
        Displayable d = getDisplay().getCurrent();
        if(d instanceof FriendCard)
        {
            FriendCard card = (FriendCard)d;
            Friend f = getStorageFriend(card.friend.createdAt);
            if(f != null) card.friend = f;
            card.repaint();
        }
    }

    /////////////////////////////////////////////////////////////////////////
    // Bluetooth

    public ClientInterface getClient()
    {
        return client;
    }

    public String getServerUrl()
    {
        // Null means people nearby can't be used: no server has been started, or Bluetooth was
        // reported missing.
        if(server == null || bluetoothOff) return null;
        return server.getServiceUrl();
    }

    public void noBluetoothAvailable(ServerInterface server)
    {
        // The parameter is not used; the flag is set and an information popup is queued.
        bluetoothOff = true;
        eventOccured(new PopupElement("Bluetooth is not available on this phone, people nearby are not shown.", false));
    }

    public void activateUZone()
    {
        // Returns at once when a server exists and Bluetooth has not been reported missing.
        if(getServerUrl() != null) return;
        // Cleared first so that, if noBluetoothAvailable has set the flag by the time startServer
        // returns, the check below stops before the search and the list.
        bluetoothOff = false;
        server = new BluetoothServer();
        server.startServer();
        if(bluetoothOff) return;
        client.startSearch();
        getDisplay().setCurrent(get_foundPeople());
    }

    public Friend getZoneFriend(int index)
    {
        return client.getZoneFriend(index);
    }

    /////////////////////////////////////////////////////////////////////////
    // commands

    public TaskScreen get_taskScreen()
    {
        // Created on first use and shared by every later caller.
        if(taskScreen == null) taskScreen = new TaskScreen();
        return taskScreen;
    }

    public Displayable get_foundPeople()
    {
        // Built once; the client is handed this list as client.list and asked to update it.
        if(foundPeople == null)
        {
            foundPeople = new ListScreen();
            foundPeople.addCommand(backCommand);
            foundPeople.afterKeyAction = new FriendMenuUpdater(foundPeople, followCommand, unfollowCommand);
            foundPeople.setCommandListener(this);
            client.list = foundPeople;
            client.updateList();
        }
        return foundPeople;
    }

    public Command get_register()
    {
        // Each command getter creates its command on the first call and returns the same object
        // afterwards; commandAction matches commands by identity, so a second instance would not
        // be recognised.
        if(register == null) register = new Command("register", Command.SCREEN, 1);
        return register;
    }

    public Command get_setCurrentGPSPlace()
    {
        if(setCurrentGPSPlace == null) setCurrentGPSPlace = new Command("set current GPS place", Command.SCREEN, 2);
        return setCurrentGPSPlace;
    }

    public Command get_addToMyPlaces()
    {
        if(addToMyPlaces == null) addToMyPlaces = new Command("add to my places", Command.SCREEN, 2);
        return addToMyPlaces;
    }

    public Command get_inviteNonUrbianUser()
    {
        if(inviteNonUser == null) inviteNonUser = new Command("invite", Command.SCREEN, 2);
        return inviteNonUser;
    }

    public Command get_nonFriendMessage()
    {
        if(nonFriendMessage == null) nonFriendMessage = new Command("send message", Command.SCREEN, 2);
        return nonFriendMessage;
    }

    public Command get_commonIndustry()
    {
        if(commonIndustry == null) commonIndustry = new Command("common industry", Command.SCREEN, 3);
        return commonIndustry;
    }

    public Command get_deleteNonUribanUser()
    {
        if(deleteNonUser == null) deleteNonUser = new Command("delete", Command.SCREEN, 2);
        return deleteNonUser;
    }

    public Command get_considerFriend()
    {
        if(considerFriend == null) considerFriend = new Command("add as contact", Command.SCREEN, 2);
        return considerFriend;
    }

    public Command get_commonFriends()
    {
        if(commonFriends == null) commonFriends = new Command("common friends", Command.SCREEN, 3);
        return commonFriends;
    }

    public Command get_commonGroups()
    {
        if(commonGroups == null) commonGroups = new Command("common groups", Command.SCREEN, 3);
        return commonGroups;
    }

    public Command get_refreshNow()
    {
        if(refreshNow == null) refreshNow = new Command("refresh now", Command.SCREEN, 4);
        return refreshNow;
    }

    public void commandAction(Command c, Displayable d)
    {
        // f is the zone friend of the selected row only when the command came from people nearby,
        // else null; the branches using f need that origin.
        Friend f = d == foundPeople ? getZoneFriend(foundPeople.getSelectedIndex()) : null;
        // The order of tests matters: exact commands first, then the introduce label, then generic
        // cases by screen type. So register, a SCREEN command on a FormScreen, reaches its own
        // branch and not sendForm.
        if(c == exitCommand)
        {
            exitMIDlet();
        }
        else if(c == backCommand)
        {
            Displayable next = null;
            // The return screen is the page's backDisplayable, the log's saved screen, or a
            // canvas's parentScreen; when none applies or it is null, the main list is shown.
            if(d instanceof PageScreen) next = ((PageScreen)d).backDisplayable;
            else if(d == logScreen) next = logReturn;
            else if(d instanceof SelectableCanvas) next = ((SelectableCanvas)d).parentScreen;
            getDisplay().setCurrent(next != null ? next : mainList);
        }
        else if(c == register)
        {
            FormScreen form = (FormScreen)d;
            // Without a stored id the form is sent as a new registration, otherwise as a profile
            // change; either way on a new thread.
            runInBackground(getMe().createdAt == -1 ? (BackgroundTask)new ProfileSubmitter(form) : new ProfileSaver(form));
        }
        else if(c == setCurrentGPSPlace)
        {
            // Acts as selecting the current row of resultList.
            listSelected(resultList, resultList.getSelectedIndex());
        }
        else if(c == addToMyPlaces)
        {
            try
            {
                // A storage failure leaves the place unsaved and says so in a popup.
                DataStore.savePlace(client.getCurrentPlace());
                eventOccured(new PopupElement("added to my places", false));
            }
            catch(StorageException e)
            {
                eventOccured(new PopupElement("storage full, the place was not saved", false));
            }
        }
        else if(c == refreshNow)
        {
            client.startSearch();
        }
        else if(c == followCommand || c == unfollowCommand)
        {
            try
            {
                if(c == followCommand) DataStore.addIgnored(f.createdAt);
                else DataStore.removeIgnored(f.createdAt);
            }
            catch(StorageException e)
            {
                log("ignore list: " + e.getMessage());
            }
            // The menu is refreshed for the selected row even when the storage change failed.
            foundPeople.afterKeyAction.send();
        }
        else if(c == considerFriend)
        {
            ContactRequest request = new ContactRequest();
            request.friend = f;
            request.address = f.serverUrl;
            request.nickname = "notSet";
            client.handleRequest(request);
        }
        else if(c == nonFriendMessage)
        {
            messageForm(f);
        }
        else if(c == commonGroups)
        {
            // The id is copied into a final local for the anonymous thread; the groups task runs
            // off the UI thread.
            final long id = f.createdAt;
            new Thread()
            {
                public void run()
                {
                    new CommonGroupsTask(id).execute();
                }
            }.start();
        }
        else if(c == commonFriends)
        {
            PageScreen page = page("common friends", foundPeople);
            // A null commonContactIds gives a page with only the heading; ids that are not stored
            // contacts are skipped.
            for(int i = 0; f.commonContactIds != null && i < f.commonContactIds.length; i++)
            {
                Friend common = getStorageFriend(f.commonContactIds[i]);
                if(common != null) page.addItem(block(common.nickname));
            }
            getDisplay().setCurrent(page);
        }
        else if(c == inviteNonUser)
        {
            // No service search is started when the row has no device.
            RemoteDevice device = client.getZoneDevice(foundPeople.getSelectedIndex());
            if(device != null) new RemoteServiceSearch(device).send();
        }
        else if(c == deleteNonUser)
        {
            client.removeFriend(f);
        }
        else if(c.getLabel().equals("introduce"))
        {
            // the person is taken from the people the list shows; with nobody in it there is no one to introduce
            int index = ((ListScreen)d).getSelectedIndex();
            // The index is -1 on an empty list, and is checked against the people captured when
            // the list was built.
            if(index < 0 || index >= introduceTo.length) return;
            IntroductionMessage m = new IntroductionMessage();
            m.writeFriend(introduced);
            // The introduction carrying the offered contact is addressed to the chosen person's
            // server URL.
            m.setUrl(introduceTo[index].serverUrl);
            client.handleRequest(m);
            // Goes back to the contact card that opened this list.
            getDisplay().setCurrent(((ListScreen)d).parentScreen);
        }
        else if(d instanceof FormScreen && c.getCommandType() == Command.SCREEN)
        {
            // The label tells sendForm which job to run, such as "set status", "post" or "save
            // name".
            sendForm((FormScreen)d, c.getLabel());
        }
        else if(d instanceof FriendCard)
        {
            // Card rows are dispatched by position, see cardSelected.
            cardSelected(((FriendCard)d).friend, d, ((FriendCard)d).getSelectedIndex());
        }
        else if(d == mainList)
        {
            // The selected row's text is the key mainMenu matches.
            mainMenu(mainList.getString(mainList.getSelectedIndex()));
        }
        else if(d instanceof ListScreen && c == ((ListScreen)d).actionCommand)
        {
            // Only a list's own action command counts as selecting a row.
            listSelected((ListScreen)d, ((ListScreen)d).getSelectedIndex());
        }
        else if(d instanceof DatePickerScreen)
        {
            // The picked day opens the history timeline.
            timeline(((DatePickerScreen)d).calendar);
        }
    }

    private void mainMenu(String row)
    {
        // Dispatch is by exact row text; a row that matches none does nothing.
        if(row.equals("exit")) exitMIDlet();
        else if(row.equals("my profile")) new EditProfileAction().execute();
        else if(row.equals("messages")) new ShowMessagesAction().execute();
        else if(row.equals("people nearby"))
        {
            // Without a running server the user is asked first; a UZoneActivator handles the
            // answer.
            if(getServerUrl() == null)
            {
                PopupElement p = new PopupElement("turn on Bluetooth to see the people nearby?", true);
                p.listener = new UZoneActivator();
                eventOccured(p);
            }
            else getDisplay().setCurrent(get_foundPeople());
        }
        else if(row.equals("contacts"))
        {
            // The contact list is rebuilt on each visit.
            contactList = new ListScreen();
            contactList.listStyle = 3;
            contactList.headerImage = logoFriends;
            contactList.bullet = bulletSmall;
            contactList.addCommand(backCommand);
            contactList.setCommandListener(this);
            Vector friends = getStorageFriends();
            // Sorting the shared vector in place keeps the rows in its order, which listSelected
            // relies on when it maps a row to getStorageFriends().elementAt(index).
            Utils.sortVector(friends);
            for(int i = 0; i < friends.size(); i++)
            {
                Friend friend = (Friend)friends.elementAt(i);
                contactList.addItemWithOptions(friend.name + " " + friend.surname, null, false, friend.hidden);
            }
            getDisplay().setCurrent(contactList);
        }
        else if(row.equals("where am I"))
        {
            TaskScreen task = new TaskScreen();
            PageScreen page = page(null, mainList);
            page.customLogo = logoWhere;
            // The location task fills the page, which is shown on success; back leads to the main
            // list.
            task.successScreen = page;
            task.backScreen = mainList;
            task.task = new LocationTask(task);
            task.startTask();
        }
        else if(row.equals("today's events"))
        {
            // Cached events are shown directly; an empty cache runs the controller to fetch them.
            if(todaysEvents.size() > 0) new EventsController().onEnter();
            else new EventsController().execute();
        }
        else if(row.equals("history"))
        {
            DatePickerScreen picker = new DatePickerScreen();
            picker.addCommand(backCommand);
            picker.setCommandListener(this);
            getDisplay().setCurrent(picker);
        }
        else if(row.equals("synchronize"))
        {
            // One sync task per name, all run by a single SyncCanvas in this order.
            String[] names = {"contacts", "profile", "status", "messages", "groups", "places", "encounters", "requests"};
            Vector tasks = new Vector();
            for(int i = 0; i < names.length; i++)
                tasks.addElement(DataSourceRegistry.forName(names[i]));
            getDisplay().setCurrent(new SyncCanvas(animatedStart[animatedStart.length - 1], "synchronizing", tasks));
        }
        else if(row.equals("my status")) form("set status", new String[]{"my status", "status"});
        else if(row.equals("uBlog"))
        {
            // Pairs of title and key: "my post" with "content" gives a text input, "my picture"
            // with null a camera item.
            FormScreen form = form("post", new String[]{"my post", "content", "my picture", null});
            // Offered only while a current place is set; sendForm then puts that place's id on the
            // post.
            if(client.getCurrentPlace() != null) form.addCommand(new Command("post to this place", Command.SCREEN, 2));
        }
        else if(row.equals("invite a friend")) form("invite", new String[]{"phone number", "number", "text", "text"});
        else if(row.equals("my files"))
        {
            FileBrowser browser = new FileBrowser();
            browser.parentScreen = mainList;
            // The browser listens to itself, so its commands never reach commandAction.
            browser.setCommandListener(browser);
            getDisplay().setCurrent(browser);
        }
    }
    private void listSelected(ListScreen list, int index)
    {
        // index is the selected row of the list that sent the selection.
        if(list == contactList)
        {
            FriendCard card = new FriendCard(bulletOnlineUser, 3, bulletSmall);
            // Valid only because the contact rows follow the order of the stored contacts.
            card.friend = (Friend)getStorageFriends().elementAt(index);
            try
            {
                // A load failure is logged and the card shows whatever the Friend already holds.
                DataStore.loadFriendDetails(card.friend);
            }
            catch(StorageException e)
            {
                log("contact: " + e.getMessage());
            }
            // cardSelected handles these rows by position, 0 to 3, so their order must stay the
            // same.
            String[] rows = {"write message", "introduce", "refresh profile", "remove contact"};
            for(int i = 0; i < rows.length; i++)
                card.append(rows[i], null);
            card.parentScreen = list;
            card.addCommand(backCommand);
            card.setCommandListener(this);
            getDisplay().setCurrent(card);
        }
        else if(list == foundPeople)
        {
            Friend f = getZoneFriend(index);
            // A null friend means the row is a device without an app user.
            if(f == null)
            {
                // a device without the app: give it a name, linked to a contact, or save it as a place
                zoneDevice = client.getZoneDevice(index);
                if(zoneDevice != null) deviceForm("save name", list);
                return;
            }
            PageScreen page = page(f.nickname, list);
            page.addItem(block(f.getStatusText()));
            page.addItem(block(f.commonGroupCount + " groups in common"));
            getDisplay().setCurrent(page);
        }
        else if(list.listKind == 22)
        {
            // The row selects a place from nearPlaces and confirms it with a popup.
            client.setCurrentPlace((StoredItem)nearPlaces.elementAt(index));
            eventOccured(new PopupElement("current place: " + client.getCurrentPlace().title, false));
        }
        else if(list.listKind == 5 && index == 0)
        {
            // Row 0 of a kind 5 list returns to resultList's parent; every other row opens an
            // empty message form.
            getDisplay().setCurrent(resultList.parentScreen);
        }
        else if(list.listKind == 5)
        {
            messageForm(null);
        }
        else if(list.listKind == 14)
        {
            try
            {
                // Rows 0, 1 and 2 load permanent, received and sent messages; on a storage error
                // an empty list is shown.
                if(index == 0) shownMessages = DataStore.loadPermanentMessages();
                else if(index == 1) shownMessages = DataStore.loadMessagesForFriend(getMe().createdAt, false);
                else shownMessages = DataStore.loadSentMessages();
            }
            catch(StorageException e)
            {
                shownMessages = new Vector();
            }
            resultList.deleteAll();
            // resultList becomes kind 15, 16 or 17, so its rows are handled by the branch below;
            // row 1, for example, gives kind 16.
            resultList.listKind = 15 + index;
            TaskScreen task = new TaskScreen();
            task.backScreen = list;
            task.successScreen = resultList;
            task.task = new MessageListUpdater(resultList, shownMessages);
            getDisplay().setCurrent(task);
            task.startTask();
        }
        else if(list.listKind >= 15 && list.listKind <= 17)
        {
            Message m = (Message)shownMessages.elementAt(index);
            PageScreen page = page(m.getSubject(), list);
            page.addItem(block(m.getSender()));
            page.addItem(block(m.text));
            // Only in kind 15 lists an unopened message is marked done in storage, flagged opened
            // and its row flags cleared. If storage fails it stays unopened and is tried again
            // next time.
            if(list.listKind == 15 && !m.isOpened)
            {
                try
                {
                    DataStore.markPermanentMessageDone(m.kind);
                    m.isOpened = true;
                    list.setItemFlags(index, false, false);
                }
                catch(StorageException e)
                {
                    log("messages: " + e.getMessage());
                }
            }
            getDisplay().setCurrent(page);
        }
    }

    private void cardSelected(Friend f, Displayable card, int index)
    {
        // index is the card row: 0 message, 1 introduce, 2 refresh profile, 3 remove.
        if(index == 0)
        {
            messageForm(f);
        }
        else if(index == 1)
        {
            ListScreen list = new ListScreen(1);
            // The people are kept in introduceTo in the same order as the rows appended below.
            Friend[] near = introduceTo = client.getFriends();
            for(int i = 0; i < near.length; i++)
                list.append(near[i].nickname, null);
            list.parentScreen = card;
            list.addCommand(backCommand);
            list.addCommand(new Command("introduce", Command.SCREEN, 1));
            list.setCommandListener(this);
            introduced = f;
            getDisplay().setCurrent(list);
        }
        else if(index == 2)
        {
            // The shared profile sync is pointed at this contact, and the SyncCanvas returns to
            // the card.
            ProfileSync sync = (ProfileSync)DataSourceRegistry.forName("profile");
            sync.friendId = f.createdAt;
            sync(sync, card);
        }
        else if(index == 3)
        {
            // Removal waits for the popup's answer, handled by RemoveStorageFriendAction.
            PopupElement p = new PopupElement("remove " + f.nickname + " from your contacts?", true);
            p.listener = new RemoveStorageFriendAction(f);
            eventOccured(p);
        }
    }

    /**
     * The form of the message, status, uBlog and invitation jobs: a text item for each pair of
     * title and key, a picture item where the key is null.
     */
    private FormScreen form(String command, String[] fields)
    {
        FormScreen form = new FormScreen();
        // The screen current at call time becomes the back target, so it must be read before the
        // form is made current.
        form.parentScreen = getDisplay().getCurrent();
        for(int i = 0; i < fields.length; i += 2)
        {
            // For {"my status", "status"}: one pass, i = 0, gives a text input titled "my status"
            // with text "status".
            ScreenItem item = fields[i + 1] == null ? (ScreenItem)new CameraPreviewItem() : new TextInputElement(TextField.ANY);
            item.setTitle(fields[i]);
            item.text = fields[i + 1];
            form.addItem(item);
        }
        form.addCommand(new Command(command, Command.SCREEN, 1));
        form.addCommand(backCommand);
        form.setCommandListener(this);
        getDisplay().setCurrent(form);
        return form;
    }

    private void messageForm(Friend to)
    {
        // The text item lands at index 0 and the chooser, appended after the form is already
        // current, at index 1, the positions the send branch reads.
        FriendChooser chooser = new FriendChooser();
        chooser.setTitle("to");
        chooser.selectedFriend = to;
        FormScreen form = form("send", new String[]{"message", "text"});
        form.addItem(chooser);
    }

    private void sendForm(FormScreen form, String command)
    {
        ScreenItem first = (ScreenItem)form.items.elementAt(0);
        // For most jobs the first item holds the text; it is null when that item is not a text
        // input.
        String text = first instanceof TextInputElement ? (String)((TextInputElement)first).getValue() : null;
        if(command.equals("set status"))
        {
            StatusSync sync = (StatusSync)DataSourceRegistry.forName("status");
            // The status sync is given the text input itself as handler, and the SyncCanvas
            // returns to the form.
            sync.mode = 2;
            sync.handler = (TextInputElement)first;
            sync(sync, form);
        }
        else if(command.startsWith("post"))
        {
            UBlogPost post = (UBlogPost)DataSourceRegistry.forName("uBlog");
            // "post to this place" starts with "post" without equalling it, so the current place's
            // id goes on the post; a plain post leaves placeId as it was.
            if(!command.equals("post")) post.placeId = client.getCurrentPlace().recordId;
            post.content = (TextInputElement)first;
            post.image = (CameraPreviewItem)form.items.elementAt(1);
            sync(post, mainList);
        }
        else if(command.startsWith("save"))
        {
            String address = null;
            // The device address comes from the last EmptyItem in the form, or stays null when
            // there is none.
            for(int i = 0; i < form.items.size(); i++)
                if(form.items.elementAt(i) instanceof EmptyItem) address = (String)((EmptyItem)form.items.elementAt(i)).payload;
            try
            {
                if(command.equals("save name"))
                {
                    Friend contact = ((FriendChooser)form.items.elementAt(2)).selectedFriend;
                    // Item 1 is the name and item 2 the chooser; -1 is stored when no contact was
                    // chosen.
                    DataStore.saveBluetoothFriend(address, (String)((TextInputElement)form.items.elementAt(1)).getValue(), contact == null ? -1 : contact.createdAt);
                }
                else if(command.equals("save place"))
                {
                    DataStore.saveBluetoothPlace(address, text, (String)((TextInputElement)form.items.elementAt(1)).getValue());
                }
                else
                {
                    // "save as a place" also starts with "save": the form is replaced by a place
                    // form for the same device, which returns to the original parent.
                    deviceForm("save place", form.parentScreen);
                    return;
                }
                // Only after a successful save does the user go back; on failure the form stays
                // with a popup.
                getDisplay().setCurrent(form.parentScreen);
            }
            catch(StorageException e)
            {
                eventOccured(new PopupElement("storage full, nothing was saved", false));
            }
        }
        else if(command.equals("invite"))
        {
            TaskScreen task = new TaskScreen();
            task.message = "sending invitation";
            task.backScreen = form;
            task.successScreen = mainList;
            // The task sends the first field's text to the number in item 1, goes back to the form
            // on failure and to the main list on success.
            task.task = new SmsTask(text, (String)((TextInputElement)form.items.elementAt(1)).getValue());
            task.startTask();
        }
        else if(command.equals("send"))
        {
            Friend to = ((FriendChooser)form.items.elementAt(1)).selectedFriend;
            // A missing recipient is reported before an empty message.
            if(to == null || text == null || text.length() == 0)
            {
                eventOccured(new PopupElement(to == null ? "please choose a recipient" : "please write a message", false));
                return;
            }
            Message m = new Message();
            m.senderId = getMe().createdAt;
            m.recipientId = to.createdAt;
            m.authorId = getMe().createdAt;
            m.sentTime = System.currentTimeMillis();
            m.text = text;
            m.sender = getMe().nickname;
            // The subject is the first 20 characters: a 25-character text gives 20, a 12-character
            // text is kept whole.
            m.subject = text.length() > 20 ? text.substring(0, 20) : text;
            try
            {
                // The message is only queued here; the main list and the popup follow a successful
                // save.
                DataStore.saveQueuedMessage(m);
                getDisplay().setCurrent(mainList);
                eventOccured(new PopupElement("the message will be sent on the next synchronization or when you meet " + to.nickname, false));
            }
            catch(StorageException e)
            {
                eventOccured(new PopupElement("storage full, the message was not saved", false));
            }
        }
    }

    /**
     * Shows the form a BluetoothContactAdder or BluetoothContact fills for the selected device.
     */
    private void deviceForm(String command, Displayable back)
    {
        FormScreen form = new FormScreen();
        // "save name" uses a BluetoothContactAdder, every other command a BluetoothContact; both
        // read zoneDevice, which must be set first.
        BackgroundTask filler = command.equals("save name") ? (BackgroundTask)new BluetoothContactAdder(zoneDevice, form) : new BluetoothContact(zoneDevice, form);
        // Filling starts before the form is shown.
        filler.send();
        form.parentScreen = back;
        form.addCommand(new Command(command, Command.SCREEN, 1));
        // Only the name form offers the switch to a place form.
        if(command.equals("save name")) form.addCommand(new Command("save as a place", Command.SCREEN, 2));
        form.addCommand(backCommand);
        form.setCommandListener(this);
        getDisplay().setCurrent(form);
    }

    private void sync(SyncTask task, Displayable returnScreen)
    {
        Vector tasks = new Vector();
        tasks.addElement(task);
        // The SyncCanvas takes returnScreen as the screen to return to.
        getDisplay().setCurrent(new SyncCanvas(animatedStart[animatedStart.length - 1], "synchronizing", tasks, returnScreen));
    }

    private PageScreen page(String title, Displayable back)
    {
        PageScreen page = new PageScreen();
        page.backDisplayable = back;
        page.addCommand(backCommand);
        page.setCommandListener(this);
        // A null title gives a page with no heading, as "where am I" uses.
        if(title != null)
        {
            HeadingBlock label = new HeadingBlock();
            label.text = title;
            page.addItem(label);
        }
        return page;
    }

    private TextBlock block(String text)
    {
        TextBlock block = new TextBlock();
        block.text = text;
        return block;
    }

    private void timeline(Calendar day)
    {
        TimelineCanvas timeline = new TimelineCanvas(day);
        // One FriendBar per contact met that day, in the order of timeline.items; a PlaceBox per place.
        Vector friendIds = new Vector();
        try
        {
            Vector meetings = DataStore.loadMeetingsOnDay(day);
            for(int i = 0; i < meetings.size(); i++)
            {
                TimedEntry m = (TimedEntry)meetings.elementAt(i);
                // An entry with a friend id of 0 adds no friend bar.
                if(m.friendCreatedAt != 0)
                {
                    // The id is wrapped in a Long so the Vector can hold it, and contains compares
                    // by value.
                    Long id = new Long(m.friendCreatedAt);
                    if(!friendIds.contains(id))
                    {
                        friendIds.addElement(id);
                        timeline.addItem(new FriendBar());
                    }
                    ((FriendBar)timeline.items.elementAt(friendIds.indexOf(id))).addEvent(m);
                }
                // One entry can add both a friend event and a place box.
                if(m.placeCreatedAt != 0)
                {
                    PlaceBox box = new PlaceBox();
                    box.slot = m;
                    timeline.addItem(box);
                }
            }
        }
        catch(StorageException e)
        {
            // On a storage error the timeline still opens with the items added so far.
            log("history: " + e.getMessage());
        }
        timeline.addCommand(backCommand);
        timeline.setCommandListener(this);
        getDisplay().setCurrent(timeline);
    }

    private void runInBackground(final BackgroundTask task)
    {
        // Each call starts its own thread, so several tasks can run at once.
        new Thread()
        {
            public void run()
            {
                task.send();
            }
        }.start();
    }
}
