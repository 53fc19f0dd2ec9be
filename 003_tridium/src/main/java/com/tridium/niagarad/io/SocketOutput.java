package com.tridium.niagarad.io;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

// This class is used to encapsulate output streams.  Data is buffered
// in the SocketOutput's outbuf until the buffer is full or flush()
// is called.
public class SocketOutput 
{

	/**
	 * 
	 * Purpose: writes one byte to the given socket's buffers
	 * 
	 * Returns: valid - true on success
	 */
	public boolean writeByte(byte val) 
	{
		synchronized (socketMutex) {
			// The buffer is flushed only when a byte has no room left, so a full buffer waits
			// until the next write or an explicit flush.
			if (writeOffset == _IO_BUFSIZE) {
				if (!flush()) {
					return false;
				}
			}
			outbuf[writeOffset] = val;
			writeOffset++;
		}
		return true;
	}

	/**
	 * writeInt Purpose: writes four bytes to the given socket's buffers
	 * Returns: valid - true on success
	 */
	public boolean writeInt(int val) 
	{
		byte[] outbuf = new byte[4];

		outbuf[0] = (byte) ((val >>> 24) & 0xFF);
		outbuf[1] = (byte) ((val >>> 16) & 0xFF);
		outbuf[2] = (byte) ((val >>> 8) & 0xFF);
		outbuf[3] = (byte) ((val >>> 0) & 0xFF);

		if (!write(outbuf, 4)) {
			return false;
		}
		return true;
	}

	/**
	 * writeString Purpose: writes the Java String to the given socket's buffers
	 * Returns: valid - true on success
	 */
	public boolean writeString(String line) 
	{
		byte[] bytes = line.getBytes();
		return write(bytes, 0, bytes.length);
	}

	/**
	 * writeLine Purpose: writes data to the given socket, terminates it with CR LF.
	 * Returns: valid - true on success
	 */
	public boolean writeLine(String line) 
	{
		int index = 0;
		boolean valid = false;
		byte[] bytes = line.getBytes();
    	
		// The lock is re-entrant, so the nested writeByte calls keep the whole line together even
		// when other threads write.
		synchronized (socketMutex) {
			// Output stops at the first zero byte, so anything after an embedded NUL is dropped,
			// while CR LF is still appended.
			while (index < bytes.length && bytes[index] != 0) {
				if (!writeByte(bytes[index])) {
					return false;
				}
				index++;
			}
			valid = writeByte((byte) '\r');
			if (valid) {
				valid = writeByte((byte) '\n');
			}
		}
		return valid;
	}

	/**
	 * write Purpose: write data to the given socket's buffers.
	 * Returns: valid - true on success
	 */
	public boolean write(byte[] bytes, int numBytes) 
	{
		return write(bytes, 0, numBytes);
	}

	/**
	 * write Purpose: write data to the given socket's buffers.
	 * Returns: valid - true on success
	 */
	public boolean write(byte[] bytes, int offset, int numBytes) 
	{
		int index = 0;
		boolean valid = true;

		synchronized (socketMutex) {
			while (index < numBytes) {
				// An assignment, not a comparison: a failed byte stops the loop and returns false,
				// but the bytes before it stay buffered; numBytes of 0 returns true.
				if (valid = writeByte(bytes[offset + index])) {
					index++;
				} else {
					break;
				}
			}
		}
		return valid;
	}

	/**
	 * 
	 * @return false if there was an error during flush()
	 */
	public boolean flush() 
	{
		synchronized (socketMutex) {
			if (writeOffset == 0) {
				return true;
			}

			// With a retry count of zero or less the loop never runs, and the buffer is discarded
			// yet reported as flushed.
			int retries = flushRetries;
			while (retries > 0) {
				try {
					// Each retry writes the whole buffer again; if a failed write had already sent
					// part of it, those bytes can be sent twice.
					out.write(outbuf, 0, writeOffset);
				} catch (IOException e) {
					if (--retries <= 0) {
						inError = true;
						return false;
					} else {
						continue;
					}
				}
				// else the while loop will break
				break;
			}

			writeOffset = 0;
			return true;
		}
	}

	public boolean getSocketError() 
	{
		return inError;
	}

	public Socket getSocket() 
	{
		return sock;
	}
	
	public void setFlushRetries(int newRetries)
	{
		synchronized (socketMutex) {
			flushRetries = newRetries;
		}
	}

	public SocketOutput(Socket sock_, OutputStream out_) 
	{
		sock = sock_;
		out = out_;
		writeOffset = 0;
		inError = false;
		flushRetries = _DEFAULT_FLUSH_RETRIES;
	}

	protected Socket sock;
	protected OutputStream out;
	protected boolean inError;
	protected byte[] outbuf = new byte[_IO_BUFSIZE];
	protected int writeOffset;
	protected final Object socketMutex = new Object();
	protected int flushRetries;

	public static final int _IO_BUFSIZE = 2048;
	public static final int _DEFAULT_FLUSH_RETRIES = 100;
}
