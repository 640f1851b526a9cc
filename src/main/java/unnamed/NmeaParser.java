/*
 * Raw bytes from feed are appended to a 2048 byte buffer and scanned backwards from the end for
 * sentences that start with '$' and end in a newline. For each of RMC, GGA and GSA only the newest
 * sentence that passes its checksum is parsed; a fresh handler per sentence collects the fields
 * and writes them into the shared current record. An unfinished sentence at the end is moved to
 * the buffer start for the next call and all other bytes are dropped. feed returns a bit mask of
 * the types read, and a non-zero mask publishes current as lastFix.
 */
package unnamed;

/**
 * Accumulates raw NMEA bytes and extracts the newest RMC, GGA and GSA sentences into a
 * NmeaFix. lastFix holds the record from the last successful parse.
 */
public final class NmeaParser {
    private byte[] buffer = new byte[2048];
    private int length = 0;
    private NmeaFix current = null;
    public NmeaFix lastFix = null;

    public NmeaParser() {
        this.current = new NmeaFix();
    }

    private void append(byte[] data, int count) {
        // A chunk that would reach the buffer's end first discards everything buffered.
        if (this.length + count >= this.buffer.length) {
            this.clear();
        }

        // only the tail of an oversized chunk fits into the buffer
        int cpOffset = 0;
        int cpCount = count;
        // E.g. a 3000 byte chunk copies its last 2048 bytes, starting at offset 952.
        if (count > this.buffer.length) {
            cpOffset = count - this.buffer.length;
            cpCount = count - cpOffset;
        }

        System.arraycopy(data, cpOffset, this.buffer, this.length, cpCount);
        this.length += cpCount;
    }

    public final void clear() {
        this.length = 0;
    }

    public final int feed(byte[] data, int length) {
        this.append(data, length);
        return this.parseSentences();
    }

    private int parseSentences() {
        // Under 40 bytes nothing is scanned and the buffer is kept to grow on the next feed.
        if (this.length < 40) {
            return 0;
        } else {
            // bit mask of the sentence types read: 1 = RMC, 2 = GGA, 4 = GSA
            int parsed = 0;
            boolean newest = true;
            int keepFrom = -1;
            int startPos = this.length - 1;
            int found;

            // walk the buffer backwards from the newest sentence
            while (startPos > 0 && (found = lastIndexOf(this.buffer, (byte) '$', startPos)) != -1) {
                int newline;
                if ((newline = indexOf(this.buffer, (byte) '\n', found, this.length)) == -1) {
                    // the newest sentence is still incomplete; keep it for the next call
                    if (newest) {
                        keepFrom = found;
                    }

                    startPos = found - 1;
                } else {
                    int comma = indexOf(this.buffer, (byte) ',', found, newline);
                    // Skipped are lines without a comma and a '$' whose newline lies past the
                    // sentence examined before it, meaning its text runs into that later sentence.
                    if (comma == -1 || newline > startPos) {
                        startPos = found - 1;
                    } else {
                        try {
                            String tag = new String(this.buffer, found, comma - found);
                            if (tag.equals("$GPRMC") && (parsed & 1) == 0) {
                                parsed |= this.parseFields(this.buffer, found, newline, (short) 1);
                            } else if (tag.equals("$GPGGA") && (parsed & 2) == 0) {
                                parsed |= this.parseFields(this.buffer, found, newline, (short) 2);
                            } else if (tag.equals("$GPGSA") && (parsed & 4) == 0) {
                                parsed |= this.parseFields(this.buffer, found, newline, (short) 4);
                            }
                        } catch (Throwable e) {
                            this.clear();
                            return parsed;
                        }

                        startPos = found - 1;
                        if (parsed == 7) {
                            break;
                        }
                    }
                }

                // Only the first '$' examined, the one nearest the end, may be kept as incomplete.
                newest = false;
            }

            if (keepFrom < 0) {
                this.clear();
            } else {
                // E.g. length 500 and keepFrom 470 move the last 30 bytes to the start.
                this.length -= keepFrom;
                System.arraycopy(this.buffer, keepFrom, this.buffer, 0, this.length);
            }

            if (parsed != 0) {
                // The filled record becomes lastFix. Later sentences go into a new NmeaFix
                // built from it, so lastFix is not written again.
                this.lastFix = this.current;
                this.current = new NmeaFix(this.current);
            }

            return parsed;
        }
    }

    private static int indexOf(byte[] where, byte what, int from, int to) {
        for (int i = from; i < to; ++i) {
            if (where[i] == what) {
                return i;
            }
        }

        return -1;
    }

    private static int lastIndexOf(byte[] where, byte what, int from) {
        for (int i = from; i >= 0; --i) {
            if (where[i] == what) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Fields are split at commas, with field 0 the tag without '$'; the checksum is the XOR of
     * every byte between '$' and '*'. For "$A,B*2F" the XOR is 0x41 ^ 0x2C ^ 0x42 = 0x2F, so it
     * passes and the type is returned; any mismatch returns 0.
     */
    private short parseFields(byte[] s, int from, int end, short type) {
        int fieldIdx = 0;
        int argStart = 0;
        int checkSum = 0;
        int expectedCheckSum = 0;
        // Lines longer than 128 bytes, counted from '$' to the newline, are rejected.
        if (end - from > 128) {
            return 0;
        } else {
            NmeaSentenceHandler handler = createHandler(type);
            int idx = from;

            while (idx < end) {
                byte c;
                if ((c = s[idx]) == 36) {
                    ++idx;
                } else {
                    if (c == 42) {
                        // '*' ends the data; two hex digits of the checksum follow
                        handler.parseField((short) fieldIdx, s, argStart, idx - argStart);

                        try {
                            // The two characters after '*' are read as hexadecimal; a non-hex pair
                            // rejects the sentence.
                            expectedCheckSum = Integer.valueOf(new String(s, idx + 1, 2), 16);
                            break;
                        } catch (NumberFormatException e) {
                            return 0;
                        }
                    }

                    checkSum ^= c;
                    if (c == 44) {
                        handler.parseField((short) fieldIdx, s, argStart, idx - argStart);
                        ++fieldIdx;
                        argStart = idx + 1;
                    }

                    ++idx;
                }
            }

            if (checkSum == expectedCheckSum) {
                handler.applyTo(this.current);
                return type;
            } else {
                return 0;
            }
        }
    }

    /**
     * Types 1, 2 and 4 match the bits of the parse mask.
     */
    private static NmeaSentenceHandler createHandler(int type) {
        switch (type) {
            case 1:
                return new NmeaRmcHandler(null);
            case 2:
                return new NmeaGgaHandler(null);
            case 4:
                return new NmeaGsaHandler(null);
            default:
                return null;
        }
    }
}
