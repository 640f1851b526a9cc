/*
 * Runs Bluetooth discovery on a background thread driven by a numeric state: a caller sets state
 * and notifies lock, run performs one phase, then notifies callbackLock. State 1 fills devices and
 * phones by a general inquiry, then drops devices missing from the comparison set or whose service
 * search failed recently. State 4 refreshes only that comparison set, filteredDevices. State 2
 * searches each device in turn and keeps one service record per host in serviceRecords. Searches
 * are started by an inner thread, while run waits on this instance for each completion callback or
 * a 10 second timeout; cancel ends both threads, abort only the current phase.
 */
package unnamed;

import findMe.FindMe;
import findMe.ServerInterface;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

public final class DeviceFinder extends Thread implements DiscoveryListener {
	/**
	 * Starts at -1; run acts on 1, 2 and 4, while cancel writes 3, which matches no branch, so the
	 * loop simply rechecks stopped and exits.
	 */
	public int state;
	private DiscoveryAgent agent;
	private Vector devices;
	private Vector serviceRecords;
	private Vector phones;
	private UUID[] uuids;
	
	private boolean stopped = false;
	
	/**
	 * Position in devices for the state 2 loop; completion callbacks increment it, and cancel and
	 * abort push it past the end to stop the loop.
	 */
	private int serviceIndex;
	/**
	 * Transaction id of the running service search, or -1 when none is active, so
	 * cancelServiceSearch is only called with a real id.
	 */
	private int searchId = -1;
	/**
	 * Stays -1 while an inquiry runs and takes the discType from inquiryCompleted, which lets
	 * abort skip cancelling a finished inquiry.
	 */
	private int inquiryResult;
	
	/**
	 * Maps a RemoteDevice to the Long time of its first failed service search; created lazily by
	 * the searcher callback.
	 */
	private Hashtable failedDevices;
	
	/**
	 * Callers notify this after setting state to start one phase of run.
	 */
	public Object lock = new Object();
	/**
	 * True while run is blocked on lock, telling cancel there is no inquiry or search to cancel.
	 */
	private boolean waiting = true;
	private Object callbackLock;
	
	private ServiceSearcher serviceSearcher;
	/**
	 * Null until the first state 1 or 4 run; holds the device set the next state 1 filter compares
	 * against.
	 */
	private Vector filteredDevices;
	
	public DeviceFinder(DiscoveryAgent agent, Vector devices, Vector records, Vector phones, Object callbackLock) {
		state = -1;
		
		this.agent = agent;
		this.devices = devices;
		this.serviceRecords = records;
		this.phones = phones;
		this.callbackLock = callbackLock;
		
		// Started here so the searcher is already blocked on its own monitor before a state 2 run
		// notifies it.
		serviceSearcher = new ServiceSearcher(this);
		serviceSearcher.start();
		
		// searchServices only matches records that contain every UUID in this array, so both must
		// be present.
		this.uuids = new UUID[2];
		this.uuids[0] = new UUID(0x1101); // serial port
		this.uuids[1] = ServerInterface.serviceUuid;
	}
	
	/**
	 * Stops run for good: wakes it if idle, otherwise cancels the active inquiry or search, then
	 * terminates the searcher and wakes every wait in run.
	 */
	public final void cancel() {
		synchronized (this) {
			stopped = true;
		}
		if (waiting) {
			state = 3;
			synchronized (lock) {
				lock.notify();
			}
		} else {
			if (state == 1 || state == 4) {
				agent.cancelInquiry(this);
			} else if (state == 2) {
				if (searchId != -1) {
					// Setting the index to the end before cancelling makes the loop stop even if
					// the completion callback increments it.
					serviceIndex = devices.size();
					agent.cancelServiceSearch(searchId);
				}				
			}
		}
		synchronized (this) {
			serviceSearcher.terminate();
			searchId = -1;
			// size()+1 stays past the end even after one more increment from a late callback.
			serviceIndex = devices.size()+1;
			notify();
		}
		
		synchronized (lock) {
			lock.notify();	
		}
	}
	
	/**
	 * Ends only the current phase; stopped stays false, so run returns to waiting on lock.
	 */
	public final void abort() {
		if ((state == 1 || state == 4) && inquiryResult == -1) {
			agent.cancelInquiry(this);
		} else if (state == 2) {
			if (searchId != -1) {
				FindMe.getInstance().log("trying to cancel ss: " + searchId);
				serviceIndex = devices.size();
				agent.cancelServiceSearch(searchId);
			}
		}
		synchronized (this) {
			searchId = -1;
			serviceIndex = devices.size()+1;
			notify();
		}
		// Wakes whoever waits for this phase, as run does when a phase finishes.
		synchronized (callbackLock) {
			callbackLock.notifyAll();
		}
	}
	
	/**
	 * Clears the target list, starts a general inquiry and blocks on this until inquiryCompleted
	 * notifies.
	 */
	private boolean runInquiry() {
		inquiryResult = -1;
		if (state == 4) {
			synchronized (filteredDevices) {
				filteredDevices.removeAllElements();
			}
		} else {
			synchronized (devices) {
				devices.removeAllElements();
				phones.removeAllElements();
			}
		}
		
		try {
			agent.startInquiry(DiscoveryAgent.GIAC, this);
		} catch (BluetoothStateException bex) {
			// No inquiryCompleted callback follows a failed start, so it returns without waiting.
			return true;
		}
		
		try {
			synchronized (this) {
				wait();
			}
			return true;
		} catch (InterruptedException iex) {
			return false;
		}
	}
	
	/**
	 * @see javax.bluetooth.DiscoveryListener#deviceDiscovered(javax.bluetooth.RemoteDevice, javax.bluetooth.DeviceClass)
	 */
	public final void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
		// A state 4 inquiry only rebuilds the comparison set; devices and phones are left
		// unchanged.
		if (state == 4) {
			synchronized (filteredDevices) {
				if (filteredDevices.indexOf(btDevice) == -1) {
					filteredDevices.addElement(btDevice);
				}
			}
			return;
		}
		
		synchronized (devices) {
			if (devices.indexOf(btDevice) == -1) {
				devices.addElement(btDevice);
				if (cod.getMajorDeviceClass() == 2<<8) { // = phone
					if (phones.indexOf(btDevice) == -1) {
						phones.addElement(btDevice);
					}
				}
			}	
		}
	}
	
	/**
	 * @see javax.bluetooth.DiscoveryListener#inquiryCompleted(int)
	 */
	public final void inquiryCompleted(int discType) {
		inquiryResult = discType;
		FindMe.getInstance().log("inqu completed: " + discType);
		// Wakes runInquiry, which waits on this same monitor.
		synchronized (this) {
			notify();
		}
	}
	
	/**
	 * @see javax.bluetooth.DiscoveryListener#servicesDiscovered(int, javax.bluetooth.ServiceRecord[])
	 */
	public final void servicesDiscovered(int transId, ServiceRecord[] servRecord) {
		FindMe.getInstance().log("this should not be called (FIND: 14825)");
	}
	
	public final void serviceSearchCompleted(int transId, int respCode) {
		FindMe.getInstance().log("this should not be called (FIND: 15050)");
	}
	
	public final void run() {
		// Declared outside the loop so the count from a state 1 pass is still there for the
		// following state 2 pass.
		int removed = 0;
		while (!stopped) {
			synchronized (lock) {
				try {
					waiting = true;
					lock.wait();
				} catch (InterruptedException iex) {
					
				}
			}
			waiting = false;
			
			long s = System.currentTimeMillis();
			
			if (state == 1) {
				runInquiry();
				
				// On the very first state 1 pass the first result becomes the comparison set and a
				// second inquiry runs about 4.3 s later, so a device must show up in both.
				if (filteredDevices == null) {
					filteredDevices = new Vector();
					for (int i = 0; i < devices.size(); i++) {
						filteredDevices.addElement(devices.elementAt(i));
					}
					
					synchronized (this) {
						try {
							wait(4340);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
					runInquiry();
				}
				
				int i;
				// Collects every device examined, removed or not, to become the next comparison
				// set.
				Vector rem = new Vector();
				try {
					removed = 0;
					int cnt = 0;
					// cnt is the next device to check: a removal leaves it in place
					for (i = 0; cnt < devices.size(); i++) {
						rem.addElement(devices.elementAt(cnt));
						// Example: devices [A,B,C], filtered [A,C], no failures: A keeps cnt at 1,
						// B is removed, C slides to index 1 and is kept, so removed is 1.
						if (!filteredDevices.contains(devices.elementAt(cnt))) {
							FindMe.getInstance().log("NOKIA FIX, removing from ss (not 2x): " + (((RemoteDevice) devices.elementAt(cnt)).getBluetoothAddress()));
							phones.removeElement(devices.elementAt(cnt));
							removed++;
							devices.removeElementAt(cnt);
							
						} else if (failedDevices == null || failedDevices.get(devices.elementAt(cnt)) == null) {
							cnt++;
						} else {
							FindMe.getInstance().log("NOKIA FIX, removing from ss (failed before)");
							phones.removeElement(devices.elementAt(cnt));
							devices.removeElementAt(cnt);
							removed++;
						}
					}
				} catch (Exception ex) {
					FindMe.getInstance().log("df error: " + ex);
				}
				
				// The next state 1 compares against the unfiltered list unless a state 4 run
				// replaces it first.
				if (filteredDevices != null) {
					filteredDevices.removeAllElements();
					for (i = 0; i < rem.size(); i++) {
						filteredDevices.addElement(rem.elementAt(i));
					}
				}
				
				try {
					if (failedDevices != null) {
						Enumeration e = failedDevices.keys();
						while (e.hasMoreElements()) {
							Object o = e.nextElement();
							Long t = (Long) failedDevices.get(o);
							
							// 600000 ms is 10 minutes, after which a failed device may stay in the
							// list again.
							if (System.currentTimeMillis() - t.longValue() > 600000) {
								FindMe.getInstance().log("removing failed one from untrusted");
								failedDevices.remove(o);
							}
						}
					}
				} catch (Exception ex) {
					FindMe.getInstance().log("could not clear failedssht: " + ex);
				}
				
				synchronized (callbackLock) {
					callbackLock.notify();
				}
				FindMe.getInstance().log("parent notified after dd");
				
			} else if (state == 4) {
				// Created on demand so the state 4 branch of deviceDiscovered has a list to fill.
				if (filteredDevices == null) {
					filteredDevices = new Vector();
				}
				runInquiry();
				
				synchronized (callbackLock) {
					callbackLock.notify();
				}
				
				FindMe.getInstance().log("parent notified after update cache");
			} else if (state == 2) {
				synchronized (serviceRecords) {
					serviceRecords.removeAllElements();
				}
				
				// An empty device list goes straight to reporting and notifying, with
				// serviceRecords left empty.
				if (devices.size() > 0) {
					serviceIndex = 0;
					while (serviceIndex >= 0 && serviceIndex < devices.size()) {
						FindMe.getInstance().log("start ss --- for dev");
						// The device is handed over through the searcher's public field and the
						// searcher is woken on its own monitor.
						this.serviceSearcher.device = (RemoteDevice) devices.elementAt(serviceIndex);
						synchronized (serviceSearcher) {
							serviceSearcher.notify();
						}
						
						long t2 = System.currentTimeMillis();
						synchronized (this) {
							try {
								wait(10000);
							} catch (InterruptedException ill) {
								ill.printStackTrace();
							}
						}
						
						long diff = System.currentTimeMillis() - t2;
						// A wait of over 9999 ms means no completion callback arrived within the
						// 10 s limit.
						if (diff > 9999) {
							if (searchId != -1) {
								agent.cancelServiceSearch(searchId);
								FindMe.getInstance().log("ds timout, canceling: " + searchId);
								synchronized (this) {
									try {
										// Gives the cancelled search up to 5 s to deliver its
										// completion callback.
										wait(5000);
									} catch (InterruptedException ill) {
										ill.printStackTrace();
									}
								}
							}
							serviceIndex++;
							searchId = -1;
						}
						
						synchronized (this) {
							try {
								// Pauses 1430 ms before the next device.
								wait(1430);
							} catch (InterruptedException ill) {
								ill.printStackTrace();
							}
						}
						FindMe.getInstance().log("end ss --- for dev (" + (System.currentTimeMillis() - t2) + ")");
					}
				}
				
				FindMe.getInstance().log("ss done/found: " + devices.size() + "/"  + serviceRecords.size());
				// For example two removals in the last state 1 pass call backOff, while zero or
				// one call resetInterval.
				if (removed > 1) {
					FindMe.getInstance().getClient().backOff(); 
					FindMe.getInstance().log("increased sleeping time");
					
				} else {
					FindMe.getInstance().getClient().resetInterval();
				}
				
				synchronized (callbackLock) {
					callbackLock.notify();
				}
				
			}
			
		}
		FindMe.getInstance().log("devicefinder: " + System.currentTimeMillis());
	}
	
	/**
	 * Inner thread that issues one service search per wake-up; it shares agent, uuids, searchId,
	 * serviceIndex, serviceRecords and failedDevices with the outer instance.
	 */
	private final class ServiceSearcher extends Thread implements DiscoveryListener {
		public RemoteDevice device;
		private boolean terminated = false;
		private DeviceFinder owner;
		
		public ServiceSearcher(DeviceFinder owner) {
			this.owner = owner;
		}
		
		public final void run() {
			while (!terminated) {
				synchronized (this) {
					try {
						this.wait();
					} catch (InterruptedException ill) {
						ill.printStackTrace();
					}
				}
				
				if (terminated) {
					break;
				}
				
				// A wake-up without a device set starts no search.
				if (device == null) {
					continue;
				}
				
				try {
					FindMe.getInstance().log("sso: " + device.getBluetoothAddress());
					// The null attribute set asks for default attributes only; the id is stored so
					// a timeout, cancel or abort can cancel the search.
					searchId = agent.searchServices(null, uuids, device, this);
					FindMe.getInstance().log("cur ssid: " + searchId);
				} catch (BluetoothStateException bse) {
					FindMe.getInstance().log("noss: " + bse);
				}
			}
			FindMe.getInstance().log("servicefinder terminated");
		}
		
		/**
		 * Sets the flag before notifying, so the woken loop sees it and breaks.
		 */
		public final synchronized void terminate() {
			terminated = true;
			synchronized (this) {
				this.notify();
			}
		}
		
		/**
		 * @see javax.bluetooth.DiscoveryListener#deviceDiscovered(javax.bluetooth.RemoteDevice, javax.bluetooth.DeviceClass)
		 */
		public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
			FindMe.getInstance().log("this should not be called (FIND: 13579)");
		}

		/**
		 * @see javax.bluetooth.DiscoveryListener#inquiryCompleted(int)
		 */
		public void inquiryCompleted(int discType) {
			FindMe.getInstance().log("this should not be called (FIND: 12345)");
		}

		/**
		 * @see javax.bluetooth.DiscoveryListener#servicesDiscovered(int, javax.bluetooth.ServiceRecord[])
		 */
		public final void servicesDiscovered(int transId, ServiceRecord[] servRecord) {
			// Keeps only the first record per host address, and only servRecord[0] from each call.
			synchronized (serviceRecords) {
				boolean add = true;
				for (int i = 0; i < serviceRecords.size(); i++) {
					if (((ServiceRecord) serviceRecords.elementAt(i)).getHostDevice().getBluetoothAddress().equals(servRecord[0].getHostDevice().getBluetoothAddress())) {
						add = false;
						break;
					}
				}
				
				if (add) {
					FindMe.getInstance().log("fso:" + servRecord[0].getHostDevice().getBluetoothAddress());
					serviceRecords.addElement(servRecord[0]);									
				}
			}
		}

		/**
		 * @see javax.bluetooth.DiscoveryListener#serviceSearchCompleted(int, int)
		 */
		public final void serviceSearchCompleted(int transId, int respCode) {
			FindMe.getInstance().log("sscompl: " + transId + "/" + respCode);
			// Any other response code, such as an error or a terminated search, marks the device
			// as failed.
			if (respCode != DiscoveryListener.SERVICE_SEARCH_COMPLETED && respCode != DiscoveryListener.SERVICE_SEARCH_NO_RECORDS) {
				if (failedDevices == null) {
					failedDevices = new Hashtable();
				}
				// The first failure time is kept, so the 10 minute expiry counts from the first
				// failure.
				if (failedDevices.get(device) == null) {
					failedDevices.put(device, new Long(System.currentTimeMillis()));	
				}
				
			}
			
			serviceIndex++;
			// Wakes the wait in run's state 2 loop, which holds the same monitor.
			synchronized (owner) {
				searchId = -1;
				owner.notify();
			}
		}
		
	}
	
}
