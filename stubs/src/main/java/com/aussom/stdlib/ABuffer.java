// Stand-in for the Aussom interpreter (com.aussom), which is a host program not rebuilt here:
// only the members the project calls, with working behaviour.
package com.aussom.stdlib;

/** Java object behind the script class Buffer: a byte array. */
public class ABuffer {
    private byte[] buffer = new byte[0];

    public ABuffer() {
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }
}
