/*
 * Shows a progress screen driven by its own worker thread, which each non-empty constructor
 * starts. In mode 1 the thread only advances taskIndex every 100 ms, so paint cycles or steps
 * through the images above a wrapped status text. In mode 2 the thread runs each sync task in
 * order: it serializes the task, POSTs it over HTTP, loads the reply back into the task and
 * collects its label, then on completion switches screens and shows a popup. Mode 1 ends only when
 * running is cleared by stop, which the star key also triggers.
 */
package unnamed;

import components.PopupElement;

import findMe.FindMe;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SyncCanvas extends Canvas implements Runnable {

	/**
	 * Checked at the top of each loop pass, so stop lets the current pass finish first.
	 */
	public boolean running = true;
	public boolean playStartSound = false;
	public boolean cyclic = false;
	public String statusText;
	public Image[] images;
	public Displayable returnScreen;
	public Thread worker;
	/**
	 * Frame counter in mode 1; in mode 2 the current task's index, starting at -1 because run
	 * increments it before use.
	 */
	public int taskIndex = 0;
	public InputStream input;
	public HttpConnection connection = null;
	public Vector tasks;
	/**
	 * Labels of loaded tasks joined with ", "; shown as the final popup in place of the generic
	 * success text.
	 */
	public String taskLabels;
	public int mode;
	/**
	 * Suppresses only the completion popups; error popups are still shown.
	 */
	public boolean silent = false;
	
	public SyncCanvas() {
	}

	public SyncCanvas(Image[] images, String initialStatus, boolean cyclic) {
		this.images = images;
		statusText = initialStatus;
		this.cyclic = cyclic;
		taskIndex = 0;
		this.mode = 1;
		worker = new Thread(this);
		worker.start();
	}

	// mode 2
	public SyncCanvas(Image logo, String status, Vector tasks) {
		if (logo != null) {
			this.images = new Image[1];
			this.images[0] = logo;
		}
		statusText = status;
		taskIndex = -1;
		this.mode = 2;
		this.tasks = tasks;
		setFullScreenMode(true);
		worker = new Thread(this);
		worker.start();
	}

	// mode 2
	public SyncCanvas(Image logo, String status, Vector tasks,
			Displayable returnScreen) {
		this.images = new Image[1];
		this.images[0] = logo;
		statusText = status;
		taskIndex = -1;
		this.returnScreen = returnScreen;
		this.mode = 2;
		this.tasks = tasks;
		setFullScreenMode(true);
		worker = new Thread(this);
		worker.start();
	}

	public void paint(Graphics g) {
		try {
			setFullScreenMode(true);
		} catch (Exception ex) {
		}
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		int x = getWidth() / 2;
		int y = getHeight() / 2;
		if (mode == 1) {
			if (images != null) {
				if (cyclic) {
					// Cyclic: frame 7 with three images draws images[1]; otherwise the index is
					// clamped so the last image stays once reached.
					g.drawImage(images[taskIndex % images.length], x, y,
							Graphics.VCENTER | Graphics.HCENTER);
					y += images[taskIndex % images.length].getHeight() / 2 + 5;
				} else {
					g.drawImage(images[Math.min(taskIndex, images.length - 1)],
							x, y, Graphics.VCENTER | Graphics.HCENTER);
					y += images[Math.min(taskIndex, images.length - 1)]
							.getHeight() / 2 + 5;
				}
			}
			if (statusText != null) {
				g.setColor(80, 80, 80);
				g.setFont(SelectableCanvas.selectedFont);
				Vector line = Utils.wrapText(statusText, getWidth(), g.getFont());
				for (int i = 0; i < line.size(); i++) {
					String text = (String) line.elementAt(i);
					g.drawString(text, x - g.getFont().stringWidth(text) / 2, y,
							Graphics.TOP | Graphics.LEFT);
					y += g.getFont().getHeight();
				}
			}
		} else if (mode == 2) {
			g.drawImage(images[0], x, y, Graphics.VCENTER | Graphics.HCENTER);
			y += images[0].getHeight() / 2 + 5;
			g.setColor(20, 20, 20);
			Vector line = Utils.wrapText(statusText, getWidth(), g.getFont());
			for (int i = 0; i < line.size(); i++) {
				String text = (String) line.elementAt(i);
				g.drawString(text, x - g.getFont().stringWidth(text) / 2, y,
						Graphics.TOP | Graphics.LEFT);
				y += g.getFont().getHeight();
			}
		}
	}

	public synchronized void stop() {
		running = false;
	}

	public void run() {
		while (running) {
			repaint();
			taskIndex++;
			try {
				if (mode == 1) {
					Thread.sleep(100);
				} else if (mode == 2) {
					// setCurrent takes effect later: the first task waits until this canvas is shown
					for (int i = 0; taskIndex == 0 && i < 100 && FindMe.getInstance().getDisplay().getCurrent() != this; i++) Thread.sleep(50);
					try {
						// All tasks done: leave this canvas only if it is still showing, going to
						// the main list when no return screen was given.
						if (taskIndex >= tasks.size()) {
							if (returnScreen == null && images != null
								&& FindMe
								.getInstance()
								.getDisplay()
								.getCurrent() == this) {
								FindMe
									.getInstance()
									.getDisplay()
									.setCurrent(
											FindMe
											.getInstance()
											.mainList);
							} else if (images != null
								&& FindMe.getInstance().getDisplay()
								.getCurrent() == this) {
								FindMe.getInstance().getDisplay()
									.setCurrent(returnScreen);
							}
							if (taskLabels != null) {
								if (!silent) {
									FindMe.getInstance().eventOccured(
										new PopupElement(
											taskLabels, true));
									}
								} else {
									if (FindMe.getInstance().getClient() != null && !FindMe.getInstance().getClient().isSearching() && !silent) {
										FindMe.getInstance().eventOccured(
											new PopupElement(
												"successfully finished synchronization",
												true));
									}
								}
							break;
						}
						SyncTask task = (SyncTask) tasks
							.elementAt(taskIndex);
						statusText = "synchronizing "
							+ DataSourceRegistry.nameOf(task.getType());
						repaint();
						serviceRepaints();
						task.reset();
						byte[] data = task.toBytes();
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(
							bytes);
						// Both stay -1 if the user or the stored sync password is missing or
						// cannot be parsed.
						long userId = -1;
						long syncPass = -1;
						try {
							userId = FindMe.getInstance()
								.getMe().createdAt;
								syncPass = Long
								.parseLong(new String(
									DataStore
									.readProfileValue("syncPass")));
						} catch (Exception e) {
						}
						// Request layout: 8-byte user id, 8-byte sync password, 4-byte language,
						// then the task's own bytes, so the body is 20 bytes longer than data.
						dos.writeLong(userId);
						dos.writeLong(syncPass);
						dos.writeInt(FindMe.getInstance().LANGUAGE);
						dos.write(data);
						dos.close();
						bytes.close();
						byte[] content = bytes.toByteArray();
						System.gc();
						if (content != null) {
							connection = (HttpConnection) Connector
								.open("http://www.wayfind.example/SyncServer/sync");
							System.out.println("connecting to mx1");
							connection.setRequestMethod("POST");
							OutputStream output = connection
								.openOutputStream();
							output.write(content);
							output.close();
							InputStream input = connection
								.openInputStream();
							try {
								task.load(input);
								if (task.getLabel() != null) {
									if (taskLabels == null) {
										taskLabels = task
											.getLabel();
									} else {
										taskLabels = taskLabels
											+ ", "
											+ task
											.getLabel();
									}
								}
							} catch (SyncException malformedData) {
								// A reply the task rejects stops the run with a popup whose
								// listener wraps the failing task; the connection is left for the
								// close after the loop.
								PopupElement element = new PopupElement(
									task.getName(),
									false);
								element.listener = new ToggleAdapter(
									task);
								FindMe.getInstance()
									.eventOccured(element);
								input.close();
								break;
							}
							input.close();
							connection.close();
						}
					} catch (Exception e) {
						System.out
							.println("error sync: " + e);
						// The exception text is logged in two parts split at character 15; a
						// 40-character text gives characters 0-14, then 15-39.
						FindMe.getInstance().log("opened c ex:");
						FindMe
							.getInstance()
							.log(
								e.toString()
								.substring(
									0,
									Math.min(
										15,
										e
										.toString()
										.length())));
						FindMe
							.getInstance()
							.log(
								e.toString()
								.substring(
									Math
									.min(
										15,
										e
										.toString()
										.length()),
									e
									.toString()
									.length()));
						// Any other failure ends the run with a connection-error popup.
						FindMe
							.getInstance()
							.eventOccured(
								new PopupElement(
									"unable to connect to wayfind server, please check your internet configuration.",
									true));
						break;
					}
				}
			} catch (InterruptedException e) {
			}
			System.gc();
		}
		// Closes the connection left open when the loop was left by an early break.
		if (connection != null) {
			try {
				connection.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void keyPressed(int keyCode) {
		super.keyPressed(keyCode);
		// The star key abandons the screen: stop ends the loop after its current pass, and the
		// main list is shown at once.
		if (keyCode == KEY_STAR) {
			stop();
			FindMe.getInstance().getDisplay()
				.setCurrent(FindMe.getInstance().mainList);
		}
	}
}
