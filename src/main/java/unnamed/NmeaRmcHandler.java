/*
 * Takes time, latitude, longitude with their hemisphere letters, speed, course and date from RMC
 * fields 1 and 3 to 9 and copies them into a NmeaFix. A new handler serves each sentence, so a
 * field left unset keeps null or the zero char, and applyTo copies that into the record too.
 */
package unnamed;

public final class NmeaRmcHandler
        implements NmeaSentenceHandler {
    public String date = null;
    public String time = null;
    public String latitude = null;
    public char latitudeHemisphere;
    public String longitude = null;
    public char longitudeHemisphere;
    private String speed = null;
    private String course = null;

    private NmeaRmcHandler() {
    }

    public final void parseField(short fieldNo, byte[] sentenceBuffer, int pos, int fieldSize) {
        switch (fieldNo) {
            case 1:
                this.time = new String(sentenceBuffer, pos, fieldSize);
                return;
            // Field 2 and any field past 9 are ignored.
            case 2:
            default:
                return;
            case 3:
                this.latitude = new String(sentenceBuffer, pos, fieldSize);
                return;
            case 4:
                // Hemisphere fields keep only their first character, and only when not empty.
                if (fieldSize > 0) {
                    this.latitudeHemisphere = (char) sentenceBuffer[pos];
                }

                return;
            case 5:
                this.longitude = new String(sentenceBuffer, pos, fieldSize);
                return;
            case 6:
                if (fieldSize > 0) {
                    this.longitudeHemisphere = (char) sentenceBuffer[pos];
                }

                return;
            case 7:
                this.speed = new String(sentenceBuffer, pos, fieldSize);
                return;
            case 8:
                // Course is taken only from a non-empty field, unlike speed.
                if (fieldSize > 0) {
                    this.course = new String(sentenceBuffer, pos, fieldSize);
                }

                return;
            case 9:
                // A date is taken only when exactly six characters long.
                if (fieldSize == 6) {
                    this.date = new String(sentenceBuffer, pos, fieldSize);
                }

        }
    }

    public final void applyTo(NmeaFix fix) {
        fix.date = this.date;
        fix.time = this.time;
        fix.latitude = this.latitude;
        fix.latitudeHemisphere = this.latitudeHemisphere;
        fix.longitude = this.longitude;
        fix.longitudeHemisphere = this.longitudeHemisphere;
        fix.speed = this.speed;
        fix.course = this.course;
    }

    public NmeaRmcHandler(NmeaParserAccess access) {
        this();
    }
}
