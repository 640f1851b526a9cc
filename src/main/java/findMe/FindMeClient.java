package findMe;

import java.util.Vector;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

import screens.ListScreen;

import unnamed.BluetoothSender;
import unnamed.ContactRequest;
import unnamed.DataStore;
import unnamed.DeviceFinder;
import unnamed.IntroductionRequest;
import unnamed.MessageDelivery;
import unnamed.PeerRequest;
import unnamed.PresenceRequest;
import unnamed.StoredItem;

/**
 * The Bluetooth client: finds the phones nearby with DeviceFinder, exchanges the presence packet
 * with every FindMe phone, sends the queued device connections and keeps the people nearby.
 */
public class FindMeClient implements ClientInterface, Runnable
{
    /**
     * Milliseconds between two searches; after a search that lost several devices it backs off.
     */
    public static long searchInterval = 20000;

    public ListScreen list;

    private Vector devices = new Vector(), records = new Vector(), phones = new Vector();
    private Vector friends = new Vector(), found = new Vector(), urls = new Vector();
    private Vector requests = new Vector(), tried = new Vector(), deviceRows = new Vector();
    private Friend[] rows = new Friend[0];
    private Object callbackLock = new Object();
    private DeviceFinder finder;
    private StoredItem currentPlace;
    private boolean running, searching, searchNow;
    private long sleepTime = searchInterval;

    public void run()
    {
        try
        {
            finder = new DeviceFinder(LocalDevice.getLocalDevice().getDiscoveryAgent(), devices, records, phones, callbackLock);
            finder.start();
            Thread.sleep(500);
        }
        catch(Exception e)
        {
            FindMe.getInstance().log("client: " + e);
            return;
        }
        long next = 0;
        while(running)
        {
            if(searchNow || System.currentTimeMillis() >= next)
            {
                searchNow = false;
                search();
                next = System.currentTimeMillis() + sleepTime;
            }
            sendRequests();
            synchronized(this)
            {
                try
                {
                    if(running && !searchNow) wait(Math.max(1, next - System.currentTimeMillis()));
                }
                catch(InterruptedException e)
                {
                }
            }
        }
    }

    /**
     * One pass: inquiry, service search, a presence exchange with every FindMe phone found or
     * passed on by a peer, then the queued messages and introductions for the people in reach.
     * Whoever did not answer in this pass leaves the list.
     */
    private void search()
    {
        searching = true;
        tried.removeAllElements();
        step(1);
        step(2);
        found.removeAllElements();
        synchronized(records)
        {
            for(int i = 0; i < records.size(); i++)
            {
                String url = ((ServiceRecord)records.elementAt(i)).getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
                if(!urls.contains(url)) urls.addElement(url);
            }
        }
        Vector pass = urls;
        urls = new Vector();
        for(int i = 0; i < pass.size() && running; i++)
        {
            PresenceRequest packet = new PresenceRequest();
            packet.setUrl((String)pass.elementAt(i));
            packet.attach(this);
            send(packet);
        }
        sendRequests();
        synchronized(friends)
        {
            for(int i = friends.size() - 1; i >= 0; i--)
                if(!found.contains(friends.elementAt(i))) friends.removeElementAt(i);
        }
        Friend[] near = getFriends();
        for(int i = 0; i < near.length; i++)
        {
            PeerRequest c = new MessageDelivery(near[i].createdAt);
            c.setUrl(near[i].serverUrl);
            handleRequest(c);
            if(FindMe.getInstance().isFriend(near[i].createdAt)) continue;
            IntroductionRequest r = new IntroductionRequest(near[i].createdAt);
            r.setUrl(near[i].serverUrl);
            r.friend = near[i];
            handleRequest(r);
        }
        updateList();
        searching = false;
    }

    private void step(int state)
    {
        try
        {
            // lets the finder get back to waiting on its lock after the last step
            Thread.sleep(200);
        }
        catch(InterruptedException e)
        {
        }
        synchronized(callbackLock)
        {
            finder.state = state;
            synchronized(finder.lock)
            {
                finder.lock.notify();
            }
            try
            {
                callbackLock.wait(120000);
            }
            catch(InterruptedException e)
            {
            }
        }
    }

    private void send(PeerRequest c)
    {
        BluetoothSender sender = new BluetoothSender(c);
        synchronized(sender)
        {
            sender.start();
            try
            {
                sender.wait(60000);
            }
            catch(InterruptedException e)
            {
            }
        }
        sender.close();
    }

    /**
     * Sends each queued connection that has something to send, at most once a pass; drops it once
     * it got through or gave up, or a contact request's answer was read, and calls detach when it
     * was not accepted.
     */
    private void sendRequests()
    {
        for(int i = 0; i < requests.size() && running; i++)
        {
            PeerRequest c = (PeerRequest)requests.elementAt(i);
            if(tried.contains(c)) continue;
            tried.addElement(c);
            c.attach(this);
            if(c.getState() == 1 && c.getUrl() != null) send(c);
            if(c.getState() != 1 || c.isDone() || c.isExhausted() || c instanceof ContactRequest && ((ContactRequest)c).data != null)
            {
                requests.removeElementAt(i--);
                if(!c.isDone()) c.detach(this);
            }
        }
    }

    /**
     * Rebuilds the people-nearby list: the FindMe users first, then the other devices found.
     */
    public void updateList()
    {
        Friend[] near = getFriends();
        Vector others = getDevices();
        rows = near;
        deviceRows = others;
        if(list == null) return;
        synchronized(list)
        {
            // the selection stays on the same person or device
            int selected = list.getSelectedIndex();
            String label = selected >= 0 && selected < list.size() ? list.getString(selected) : null;
            list.deleteAll();
            for(int i = 0; i < near.length; i++)
                list.addItemWithOptions(near[i].nickname, null, false, true);
            for(int i = 0; i < others.size(); i++)
                list.append(((RemoteDevice)others.elementAt(i)).getBluetoothAddress(), null);
            for(int i = 0; i < list.size(); i++)
                if(list.getString(i).equals(label)) selected = i;
            list.setSelectedIndex(Math.min(Math.max(selected, 0), list.size() - 1), true);
        }
        if(list.popup == null) list.afterKeyAction.send();
        list.repaint();
    }

    /**
     * The Friend of a row of the people-nearby list, or null for a plain device.
     */
    public Friend getZoneFriend(int index)
    {
        Friend[] near = rows;
        if(index < 0 || index >= near.length) return null;
        return near[index];
    }

    /**
     * The device of a plain-device row of the people-nearby list, or null.
     */
    public RemoteDevice getZoneDevice(int index)
    {
        index -= rows.length;
        if(index < 0 || index >= deviceRows.size()) return null;
        return (RemoteDevice)deviceRows.elementAt(index);
    }

    /////////////////////////////////////////////////////////////////////////
    // ClientInterface

    public void handleRequest(PeerRequest request)
    {
        requests.addElement(request);
        synchronized(this)
        {
            notify();
        }
    }

    public void updateFriend(Friend friend)
    {
        int i;
        synchronized(friends)
        {
            for(i = friends.size() - 1; i >= 0; i--)
                if(((Friend)friends.elementAt(i)).createdAt == friend.createdAt) break;
            if(i >= 0) friends.setElementAt(friend, i);
            else friends.addElement(friend);
            found.addElement(friend);
        }
        // a contact who comes into reach is a meeting
        if(i < 0 && FindMe.getInstance().isFriend(friend.createdAt))
        {
            try
            {
                DataStore.saveMeeting(friend, currentPlace);
            }
            catch(Exception e)
            {
                FindMe.getInstance().log("meeting: " + e);
            }
        }
        updateList();
    }

    public void onDeviceFound(RemoteDevice rd)
    {
        if(!devices.contains(rd)) devices.addElement(rd);
    }

    public StoredItem getCurrentPlace()
    {
        return currentPlace;
    }

    public Friend[] getFriends()
    {
        synchronized(friends)
        {
            Friend[] near = new Friend[friends.size()];
            friends.copyInto(near);
            return near;
        }
    }

    public Vector getRequests()
    {
        return requests;
    }

    /**
     * The devices found that are not FindMe users.
     */
    public Vector getDevices()
    {
        Vector others = new Vector();
        Friend[] near = getFriends();
        synchronized(devices)
        {
            for(int i = 0; i < devices.size(); i++)
            {
                RemoteDevice rd = (RemoteDevice)devices.elementAt(i);
                boolean user = false;
                for(int j = 0; j < near.length; j++)
                    user |= rd.getBluetoothAddress().equals(near[j].bluetoothAddress);
                if(!user) others.addElement(rd);
            }
        }
        return others;
    }

    public void setSelection(int[] selectedIds)
    {
    }

    public void setCurrentPlace(StoredItem item)
    {
        currentPlace = item;
    }

    public void startSearch()
    {
        if(running)
        {
            searchNow = true;
            synchronized(this)
            {
                notify();
            }
            return;
        }
        running = true;
        new Thread(this).start();
    }

    public void stopSearch()
    {
        running = false;
        if(finder != null) finder.cancel();
        synchronized(this)
        {
            notify();
        }
        synchronized(callbackLock)
        {
            callbackLock.notify();
        }
    }

    public void removeFriend(Friend f)
    {
        synchronized(friends)
        {
            for(int i = friends.size() - 1; i >= 0; i--)
                if(((Friend)friends.elementAt(i)).createdAt == f.createdAt) friends.removeElementAt(i);
        }
        updateList();
    }

    /**
     * Takes the server URL of a phone a peer sees, to exchange presence with it in the next pass.
     */
    public void addPeerUrl(String url)
    {
        if(!url.equals(FindMe.getInstance().getServerUrl()) && !urls.contains(url)) urls.addElement(url);
    }

    public void addFriend(Friend friend)
    {
        updateFriend(friend);
    }

    public boolean isSearching()
    {
        return searching;
    }

    public void connect()
    {
        startSearch();
    }

    public void backOff()
    {
        sleepTime = 3 * searchInterval;
    }

    public void resetInterval()
    {
        sleepTime = searchInterval;
    }

    public Friend getFriend()
    {
        return null;
    }
}
