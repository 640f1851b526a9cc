package findMe;

import java.io.BufferedReader;
import java.io.InputStreamReader;


import screens.ListScreen;

import unnamed.DataStore;
import unnamed.SelectableCanvas;

/**
 * Test helper for the Bluetooth tests: joins a JVM to the emulated radio and starts FindMe there as a registered user.
 * Run as a program (port, nickname, id) it is the second phone: Bluetooth on, it answers each command line read from
 * stdin with one line starting "@@ ".
 */
public class PeerPhone
{
    /** Joins this JVM to the EmuServer on this port; call before FindMe turns Bluetooth on. */
    public static void useEmulator(int port)
    {
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", String.valueOf(port));
    }

    /** Starts FindMe as a registered user; searches run at the start and on "refresh now" only. */
    public static FindMe start(String nickname, long id) throws Exception
    {
        FindMeClient.searchInterval = 600000;
        FindMe app = Phone.start();
        DataStore.writeProfileValue("nickname", nickname.getBytes());
        DataStore.writeProfileValue("id", String.valueOf(id).getBytes());
        app.eventCompleted(Phone.popup());
        app.updateMe();
        return app;
    }

    /** The row of the people nearby with this label, or -1. */
    public static int row(FindMe app, String label)
    {
        SelectableCanvas list = (SelectableCanvas)app.get_foundPeople();
        for(int i = 0; i < list.size(); i++)
            if(list.getString(i).equals(label)) return i;
        return -1;
    }

    public static void main(String[] args) throws Exception
    {
        useEmulator(Integer.parseInt(args[0]));
        FindMe app = start(args[1], Long.parseLong(args[2]));
        app.activateUZone();
        System.out.println("@@ url " + app.getServerUrl());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for(String line; (line = in.readLine()) != null; )
        {
            String reply;
            try
            {
                reply = run(app, line.split(" "));
            }
            catch(Throwable e)
            {
                reply = "error " + e;
            }
            System.out.println("@@ " + reply);
        }
        System.exit(0);
    }

    private static String run(final FindMe app, final String[] cmd) throws Exception
    {
        if(cmd[0].equals("near"))
        {
            Phone.waitFor(cmd[1] + " nearby", new Phone.Condition() { public boolean holds() { return row(app, cmd[1]) >= 0; } });
            return "near " + app.getZoneFriend(row(app, cmd[1])).serverUrl;
        }
        if(cmd[0].equals("popup")) return "popup " + Phone.popupText();
        if(cmd[0].equals("answer")) Phone.answer(cmd[1].equals("ok"));
        else if(cmd[0].equals("inbox"))
        {
            Phone.waitFor("the inbox", new Phone.Condition() { public boolean holds() { Object d = Phone.current(); return d instanceof ListScreen && ((ListScreen)d).listKind == 15 && ((ListScreen)d).size() > 0; } });
            return "inbox " + ((ListScreen)Phone.current()).getString(0).replace('\n', ' ');
        }
        else if(cmd[0].equals("nopopup")) return "nopopup " + (((SelectableCanvas)Phone.current()).popup == null);
        else if(cmd[0].equals("contact")) return "contact " + app.isFriend(Long.parseLong(cmd[1]));
        else if(cmd[0].equals("waiting")) return "waiting " + DataStore.getWaitingRequestIntroducer(Long.parseLong(cmd[1]));
        else if(cmd[0].equals("store"))
        {
            ContactsTest.contact(Long.parseLong(cmd[1]), "dave", "Dave", "Dunn");
            app.updateStorageFriends();
        }
        else if(cmd[0].equals("ignore")) DataStore.addIgnored(Long.parseLong(cmd[1]));
        else if(cmd[0].equals("unignore")) DataStore.removeIgnored(Long.parseLong(cmd[1]));
        else return "unknown " + cmd[0];
        return "done";
    }
}
