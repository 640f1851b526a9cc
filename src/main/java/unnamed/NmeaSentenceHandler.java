package unnamed;

/**
 * Receives each comma-separated field by its index, then copies the collected values into a
 * NmeaFix.
 */
public interface NmeaSentenceHandler {
    void parseField(short fieldNo, byte[] sentenceBuffer, int pos, int fieldSize);

    void applyTo(NmeaFix fix);
}
