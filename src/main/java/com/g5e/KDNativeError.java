package com.g5e;

/**
 * Error carrying one of the KD_E* error codes.
 */
public class KDNativeError
	extends Error
{
	private static final long serialVersionUID = -9051448844415525341L;

	/**
	 * Because this extends Error, it needs no throws clause and is not caught by catch (Exception)
	 * handlers.
	 */
	public KDNativeError(int _code)
	{
		code = _code;
	}

	@Override
	public String toString()
	{
		return "KDNativeError [code=" + code + "]";
	}

	/**
	 * hashCode and equals both use code alone, so two errors with the same code are equal whatever
	 * their stack traces. Keep the two methods consistent.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;

		int result = 1;

		// For example, code 0x11 (17) gives 31 * 1 + 17 = 48.
		result = prime * result + code;

		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;

		if (obj == null)
			return false;

		// Exact class comparison means an instance of a subclass never equals a KDNativeError.
		if (getClass() != obj.getClass())
			return false;

		KDNativeError other = (KDNativeError) obj;

		if (code != other.code)
			return false;

		return true;
	}

	/**
	 * Each code is unique within 0x1..0x25, with 0x22 unused. equals and hashCode compare only
	 * this number.
	 */
	static public final int KD_EPERM = 0x21;			// Operation not permitted.
	static public final int KD_ENOENT = 0x18;			// No such file or directory.
	static public final int KD_EIO = 0x12;				// An I/O error has occurred.
	static public final int KD_EAGAIN = 0x5;			// Resource unavailable, or operation would block.
	static public final int KD_EACCES = 0x1;			// Permission denied.
	static public final int KD_ENOSYS = 0x1B;			// Function not supported.
	static public final int KD_ENOMEM = 0x19;			// Out of memory.
	static public final int KD_EFBIG = 0xE;				// File too large.
	static public final int KD_EINVAL = 0x11;			// Invalid argument.
	static public final int KD_ENO_DATA = 0x1D;			// No data available.
	static public final int KD_EHOST_NOT_FOUND = 0x10;	// Host not found.
	static public final int KD_ENO_RECOVERY = 0x1E;		// Non-recoverable error.
	static public final int KD_ETRY_AGAIN = 0x25;		// Try again later.
	static public final int KD_ETIMEDOUT = 0x24;		// Connection timed out.
	static public final int KD_ENOSPC = 0x1A;			// No space left on device.
	static public final int KD_ENAMETOOLONG = 0x17;		// Filename too long.
	static public final int KD_EMFILE = 0x16;			// Filesystem table full.
	static public final int KD_EBADF = 0x7;				// Bad file number.
	static public final int KD_EDESTADDRREQ = 0xC;		// Destination address not specified.
	static public final int KD_EEXIST = 0xD;			// File already exists.
	static public final int KD_EISDIR = 0x15;			// Cannot write to a directory.
	static public final int KD_EILSEQ = 0x13;			// Illegal byte sequence.
	static public final int KD_EBUSY = 0x8;				// Device or resource busy.
	static public final int KD_EOVERFLOW = 0x20;		// The value stored in an object is too large.
	static public final int KD_ERANGE = 0x23;			// Result is out of range.
	static public final int KD_EADDRINUSE = 0x2;		// Address in use.
	static public final int KD_EADDRNOTAVAIL = 0x3;		// Address not available.
	static public final int KD_EAFNOSUPPORT = 0x4;		// Address family not supported by protocol.
	static public final int KD_EALREADY = 0x6;			// Connection (TCP) or request (UDP) already in progress.
	static public final int KD_ECONNREFUSED = 0x9;		// Connection refused.
	static public final int KD_ECONNRESET = 0xA;		// Connection reset.
	static public final int KD_EDEADLK = 0xB;			// Resource deadlock would occur.
	static public final int KD_EHOSTUNREACH = 0xF;		// Host unreachable.
	static public final int KD_EISCONN = 0x14;			// Socket is connected.
	static public final int KD_ENOTCONN = 0x1C;			// The socket is not connected.
	static public final int KD_EOPNOTSUPP = 0x1F;		// Operation not supported.

	public final int code;
}
