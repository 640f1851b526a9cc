/*
 * Takes the horizontal and vertical dilution values from GSA fields 16 and 17 and copies them into
 * a NmeaFix; other fields are ignored.
 */
package unnamed;

public final class NmeaGsaHandler implements NmeaSentenceHandler {
    public String hdop = null;
    public String vdop = null;

    private NmeaGsaHandler() {
    }

    public final void parseField(short fieldNo, byte[] sentenceBuffer, int pos, int fieldSize) {
        switch (fieldNo) {
            case 16:
                this.hdop = new String(sentenceBuffer, pos, fieldSize);
                return;
            // Field 17 ends at '*', so parseFields hands it over from its checksum branch.
            case 17:
                this.vdop = new String(sentenceBuffer, pos, fieldSize);
            default:
        }
    }

    public final void applyTo(NmeaFix fix) {
        fix.hdop = this.hdop;
        fix.vdop = this.vdop;
    }

    public NmeaGsaHandler(NmeaParserAccess access) {
        this();
    }
}
