/*
 * Stand-in for the bot server's audio: the live radio and the previews are answered with silent
 * MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, mono) made here in code.
 */
package stubs.server;

final class Audio {
    private static final int FRAME_BYTES = 417;

    private Audio() {}

    static byte[] silence(int seconds) {
        int frames = (int) Math.ceil(seconds * 44100.0 / 1152);
        byte[] out = new byte[frames * FRAME_BYTES];
        for (int i = 0; i < frames; i++) {
            int at = i * FRAME_BYTES;
            out[at] = (byte) 0xFF;
            out[at + 1] = (byte) 0xFB;
            out[at + 2] = (byte) 0x90;
            out[at + 3] = (byte) 0xC4;
        }
        return out;
    }
}
