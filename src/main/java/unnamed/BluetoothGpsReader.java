/*
 * Connects to a Bluetooth GPS receiver over a stream connection, writes a fixed set of
 * configuration sentences, and runs a background thread that reads raw bytes, feeds them to an
 * NmeaParser and turns each reported fix into a GpsLocation. start opens the connection in the
 * caller's thread and then launches run. stop either finishes the reader directly or flags and
 * interrupts it. The reader thread, start and stop share connection, in and out under this
 * object's lock. Status changes go to the owning provider's status field, and a listener, if set,
 * is told of new locations no more often than its interval allows.
 */
package unnamed;

import gps.Location;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class BluetoothGpsReader implements Runnable {
	/**
	 * Cumulative days before each month in a non-leap year, indexed by month minus one;
	 * parseTimestamp adds the leap day itself from March on.
	 */
	private static final int[] DAYS_BEFORE_MONTH = { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334 };
	private StreamConnection connection;
	private InputStream in;
	private OutputStream out;
	private Thread thread;
	/**
	 * Set by stop when it is called from another thread; run checks it at the top of each pass and
	 * then calls stop itself.
	 */
	private boolean stopRequested = false;
	private final BluetoothGpsProvider owner;
	private String url;
	private LocationUpdateListener listener;
	private long lastUpdateTime;
	private long updateInterval;
	/**
	 * Replaced by the reader thread on each accepted fix and null until the first one.
	 */
	public Location location;

	public BluetoothGpsReader(final BluetoothGpsProvider owner, final String url) {
		this.owner = owner;
		this.url = url;
	}

	/**
	 * Does nothing while isConnected holds, so start and the reader loop together open at most one
	 * connection; any failure propagates to the caller.
	 */
	private synchronized void open() throws ConnectionNotFoundException, IOException, SecurityException {
		if (!isConnected()) {
			this.connection = (StreamConnection) ConnectorHelper.open(url, Connector.READ_WRITE, 3000);
			this.in = this.connection.openInputStream();
			this.out = this.connection.openOutputStream();
			// The streams are assigned before this call so sendConfiguration sees a non-null out.
			sendConfiguration();
		}
	}

	/**
	 * Writes a fixed list of proprietary sentences, each framed by checksumSentence, then flushes.
	 * An IOException ends the list at the failing write and is swallowed, so open still succeeds.
	 */
	private void sendConfiguration() {
		if (this.out != null) {
			try {
				this.out.write(checksumSentence("PSRF103,00,00,01,01"));
				this.out.write(checksumSentence("PSRF103,02,00,01,01"));
				this.out.write(checksumSentence("PSRF103,04,00,01,01"));

				this.out.write(checksumSentence("PSRF103,01,00,00,01"));
				this.out.write(checksumSentence("PSRF103,03,00,00,01"));
				this.out.write(checksumSentence("PSRF103,05,00,00,01"));
				this.out.write(checksumSentence("PSRF103,06,00,00,01"));
				this.out.write(checksumSentence("PSRF103,07,00,00,01"));
				this.out.write(checksumSentence("PSRF103,08,00,00,01"));
				this.out.write(checksumSentence("PSRF103,09,00,00,01"));
				this.out.write(checksumSentence("PSRF103,10,00,00,01"));


				this.out.write(checksumSentence("PGRMO,,2"));
				this.out.write(checksumSentence("PGRMO,GPGGA,1"));
				this.out.write(checksumSentence("PGRMO,GPGSA,1"));
				this.out.write(checksumSentence("PGRMO,GPRMC,1"));

				this.out.flush();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Frames body as $body*HH followed by CR LF, where HH is the XOR of every byte of body in
	 * upper-case hex without zero padding; body "A" gives checksum 0x41 and "$A*41\r\n".
	 */
	private static byte[] checksumSentence(String body) {
		byte[] bytes = body.getBytes();
		int checksum = 0;
		for (int k = 0; k < bytes.length; k++) {
			checksum ^= bytes[k];
		}
		String checksumHex = Integer.toHexString(checksum).toUpperCase();
		StringBuffer sb = new StringBuffer();
		sb.append('$');
		sb.append(body);
		sb.append('*');
		sb.append(checksumHex);
		sb.append("\r\n");
		return sb.toString().getBytes();
	}

	private synchronized void closeStreams() {
		// A failed close does not skip the others, and all three fields are cleared so the next
		// pass reopens.
		try {
			if (this.in != null) {
				this.in.close();
			}
		} catch (IOException e) {
		}
		try {
			if (this.out != null) {
				this.out.close();
			}
		} catch (IOException e) {
		}
		try {
			if (this.connection != null) {
				this.connection.close();
			}
		} catch (IOException e) {
		}
		this.in = null;
		this.out = null;
		this.connection = null;
	}

	/**
	 * Only connection and in are checked, because run reads from in; out is not consulted.
	 */
	private synchronized boolean isConnected() {
		if (this.connection == null || this.in == null) {
			return false;
		}
		return true;
	}

	public final void run() {
		boolean shouldContinue = true;
		boolean isFull = false;
		short overflowIterations = 0;

		NmeaParser parser = new NmeaParser();
		try {
			Thread.sleep(200L);
		} catch (InterruptedException e) {
		}
		// The watchdog gets the thread captured when run starts. It is started on the first pass
		// only, and its wake flag is cleared before each read and set after the read returns.
		WatchdogThread watchdog = new WatchdogThread(this.thread, (short) 3100);
		boolean firstRun = true;
		while (shouldContinue) {
			try {
				if (this.stopRequested) {
					watchdog.cancel();
					stop();
					return;
				}
				// After the catch below has cleared the streams, the connection is reopened here
				// on the next pass.
				if (!isConnected()) {
					open();
					try {
						Thread.sleep(200L);
					} catch (InterruptedException e) {
					}
				}
				byte[] data = new byte[2048];
				if (firstRun) {
					watchdog.start();
					firstRun = false;
				} else {
					watchdog.setWakeRequested(false);
				}

				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
				}
				// Reads at most 2048 bytes; end of stream becomes an IOException so the catch
				// reconnects.
				int len = this.in.read(data, 0, data.length);
				if (len < 0) {
					throw new IOException("Bluetooth device closed connection");
				}
				watchdog.setWakeRequested(true);
				// After a pass that produced a fix, a full buffer is treated as backlog and
				// dropped with parser.clear, up to four times in a row. A fix followed by five
				// reads of 2048 bytes discards four and parses the fifth. A short read is parsed
				// at once.
				if (!isFull
						|| len < data.length
						|| overflowIterations >= 4) {
					isFull = false;
					overflowIterations = 0;
					int result;
					try {
						// A result with bit 0 set publishes parser.lastFix and pauses 500 ms; a
						// result of -1 only pauses. Parser errors are swallowed so the connection
						// stays up.
						if (((result = parser.feed(data, len)) & 1) != 0) {
							isFull = true;
							updateLocation(parser.lastFix);

							synchronized (this) {
								try {
									wait(500L);
								} catch (InterruptedException e) {
								}
							}
						} else if (result == -1) {
							synchronized (this) {
								try {
									wait(500L);
								} catch (InterruptedException e) {
								}
							}
						}
					} catch (Throwable e) {
					}
				} else {
					parser.clear();
					overflowIterations++;
				}
			} catch (Throwable t) {
				// Only an InterruptedException ends the loop. Every other failure, IOException
				// included, marks the source unavailable, closes the streams, waits one second and
				// clears the parser before retrying.
				if (!(t instanceof InterruptedIOException)
						&& !(t instanceof IOException)
						&& t instanceof InterruptedException) {
					shouldContinue = false;
				}
				setStatus(2);
				closeStreams();
				synchronized (this) {
					try {
						this.wait(1000L);
					} catch (InterruptedException e) {
					}
				}
				parser.clear();
			}
		}
	}

	/**
	 * Only fix values "1", "2" or "3" in fixQuality are accepted. Any other value reports the source
	 * as unavailable.
	 */
	private void updateLocation(final NmeaFix fix) {
		// A null fix or fixQuality leaves location and status unchanged.
		if (fix != null && fix.fixQuality != null) {
			if (!fix.fixQuality.equals("1") && !fix.fixQuality.equals("2") && !fix.fixQuality.equals("3")) {
				setStatus(2);
				return;
			}
			try {
				float altitude;
				if (fix.altitude == null) {
					altitude = Float.NaN;
				} else {
					altitude = Float.parseFloat(fix.altitude);
				}
				// hdop, vdop and speed have no null check; a null or malformed value ends in the
				// catches below, leaving location and status untouched.
				float horizontalAccuracy = Float.parseFloat(fix.hdop);
				float verticalAccuracy = Float.parseFloat(fix.vdop);
				float speed;
				speed = Float.parseFloat(fix.speed);
				// knots to metres per second
				speed = speed * 0.5144445F;
				float direction;
				if (fix.course == null) {
					direction = Float.NaN;
				} else {
					direction = Float.parseFloat(fix.course);
				}
				float latitude = parseCoordinate(fix.latitude, fix.latitudeHemisphere);
				float longitude = parseCoordinate(fix.longitude, fix.longitudeHemisphere);
				final AccuracyLocation position = new AccuracyLocation(latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy);
				long timestamp = parseTimestamp(fix.date, fix.time);
				this.location = new GpsLocation(position, speed, direction, timestamp);
				setStatus(1);
				if (this.listener != null) {
					// The listener is called at most once per update interval.
					long currentTime = System.currentTimeMillis();
					// After a notification at time t with updateInterval 5000, a fix at t+2000 is
					// skipped and one at t+5000 notifies.
					if (currentTime - this.lastUpdateTime >= this.updateInterval) {
						this.lastUpdateTime = currentTime;
						this.listener.locationUpdated(this.location);
					}
				}
			} catch (NumberFormatException e) {
				return;
			} catch (NullPointerException e) {
				return;
			}
		}
	}

	// 1 = available, 2 = temporarily unavailable
	private void setStatus(int status) {
		// The owner's status is written only when it changes.
		if (this.owner.status != status) {
			this.owner.status = status;
			synchronized (this) {
				try {
					Thread.sleep(0L);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Reads values like ddmm.mmmm: everything before the two digits left of the dot is degrees,
	 * and the rest is minutes divided by 60. "4807.038" with 'S' gives -(48 + 7.038/60) ≈
	 * -48.1173. Null, no dot or a dot at index 0 gives 0, and any letter other than S or W keeps
	 * the sign.
	 */
	private static float parseCoordinate(final String value, final char direction) {
		float coordinate = 0f;
		if (value != null) {
			int dotPos = value.indexOf('.');
			if (dotPos > 0) {
				int prevPos = dotPos - 2;
				coordinate += Float.parseFloat(value.substring(0, prevPos));
				coordinate += Float.parseFloat(value.substring(prevPos)) / 60f;
				switch (direction) {
				case 'N':
				case 'n':
					break;
				case 'S':
				case 's':
					coordinate *= -1;
					break;
				case 'E':
				case 'e':
					break;
				case 'W':
				case 'w':
					coordinate *= -1;
				}
			}
		}
		return coordinate;
	}

	/**
	 * date is ddmmyy and yy counts as 2000 + yy. 10957 is the day count from 1970 to 2000 (30 ×
	 * 365 plus 7 leap days), so the result is UTC milliseconds since the epoch.
	 */
	private static long parseTimestamp(final String date, final String time) {
		if (date != null && time != null) {
			// time is hhmmss.sss
			double secondsAndFraction = Double.parseDouble(time.substring(4));
			// For "123045.5": 45.5 s gives 45500, plus 12 × 3600000 and 30 × 60000, for 45045500.
			int millis = (int) (secondsAndFraction * 1000d) + Integer.parseInt(time.substring(0, 2)) * 3600000 + Integer.parseInt(time.substring(2, 4)) * 60000;

			int day = Integer.parseInt(date.substring(0, 2));
			int month = Integer.parseInt(date.substring(2, 4));
			int year = Integer.parseInt(date.substring(4, 6));

			final long daysPerYear = 365L;
			final long baseYear = 10957L;
			long days = (year * daysPerYear) + baseYear;
			// Adds one day for each leap year from 2000 up to the year before this one; yy 24
			// gives (24 + 3) / 4 = 6, and yy 1 gives 1.
			days += (year + 3) / 4;
			days += DAYS_BEFORE_MONTH[month - 1];
			if (year % 4 == 0 && month >= 3) {
				++days;
			}
			days += day - 1;

			final long millisPerDay = 86400000L;
			long timestamp = days * millisPerDay;
			timestamp += millis;
			return timestamp;
		}
		// Without both date and time the local clock is used.
		return System.currentTimeMillis();
	}

	/**
	 * open runs in the caller's thread first, so a connection failure reaches the caller. A second
	 * start while a thread exists only makes sure the connection is open.
	 */
	public final synchronized void start() throws IOException {
		open();
		if (this.thread == null) {
			this.stopRequested = false;
			this.thread = new Thread(this);
			this.thread.start();
		}
	}

	/**
	 * On the reader thread it clears thread, closes the streams and reports unavailable. On any
	 * other thread it only sets stopRequested and interrupts, leaving the cleanup to run. With no
	 * thread it just closes the streams.
	 */
	public final synchronized void stop() {
		if (this.thread != null) {
			if (Thread.currentThread() == this.thread) {
				this.thread = null;
				closeStreams();
				setStatus(2);
			} else {
				this.stopRequested = true;
				this.thread.interrupt();
			}
		} else {
			closeStreams();
		}
		try {
			Thread.sleep(40L);
		} catch (InterruptedException e) {
		}
	}

	public final void setListener(LocationUpdateListener listener, int interval) {
		this.listener = listener;
		// interval is in seconds, and values below 1 fall back to 1000 ms; 5 gives 5000.
		this.updateInterval = (interval < 1) ? 1000L : interval * 1000;
	}
}
