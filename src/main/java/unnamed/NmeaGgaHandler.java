/*
 * Takes fix quality, satellite count and altitude from GGA fields 6, 7 and 9, counted with the tag
 * as field 0, and copies them into a NmeaFix.
 */
package unnamed;

public final class NmeaGgaHandler implements NmeaSentenceHandler {
    public String fixQuality = null;
    public String satellites = null;
    public String altitude = null;

    private NmeaGgaHandler() {
    }

    public final void parseField(short fieldNo, byte[] sentenceBuffer, int pos, int fieldSize) {
        switch (fieldNo) {
            case 6:
                this.fixQuality = new String(sentenceBuffer, pos, fieldSize);
                return;
            case 7:
                this.satellites = new String(sentenceBuffer, pos, fieldSize);
                return;
            case 9:
                // An empty altitude becomes null, while empty quality and satellite fields stay
                // empty strings.
                this.altitude = fieldSize > 0 ? new String(sentenceBuffer, pos, fieldSize) : null;
            default:
        }
    }

    public final void applyTo(NmeaFix fix) {
        fix.fixQuality = this.fixQuality;
        fix.satellites = this.satellites;
        fix.altitude = this.altitude;
    }

    public NmeaGgaHandler(NmeaParserAccess access) {
        this();
    }
}
