/*
 * Reads characters from a UTF-8 byte stream and offers small Graphics helpers for saving and
 * restoring the clip and for building a Font from packed bits. readUtf8Code decodes one sequence
 * into its code point with the byte count in the top byte, and readChar checks that count before
 * narrowing to a char.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextUtils
{
	// UTF8 READER
	public static char readChar(InputStream in) throws IOException {
		int b=readUtf8Code(in);
		
		// top byte holds the number of bytes in the encoding
		if (((b>>24)&0xff)>3)
		{
			// Code points from four-byte sequences exceed 16 bits, so count 4 is refused rather
			// than truncated.
			throw new RuntimeException("Multi-char encoding not supported: "+Integer.toHexString(b));
		} 
		return (char)(b&0xffff);
	}
	
	private static int readUtf8Code(InputStream in) throws IOException {
		int b;
		if ((b=in.read()) == -1) {
		    throw new IOException("Unexpected EOF");
		}
		
		// ASCII byte - most common
		if ((b&0x80) == 0) {
			// A byte below 0x80 needs no continuation and is tagged with count 1.
			return 0x01000000|(b&0x7f);
		}
		
		// Reject improper UTF-8 code
		if ((b&0xc0) == 0x80) {
			throw new IOException("Read midway through UTF-8 character");
		}
		
		// 4 byte encoding
		if ((b&0xf0) == 0xf0) {
			if ((b&0xf8)==0xf0) {
				int a=(b&7)<<18;
				
				if ((b=in.read())==-1) {
			    	throw new IOException("Unexpected EOF");
		   		}
				if ((b&0xc0)!=0x80) {
					throw new IOException("Unexcepted byte in UTF-8 character");
				}
				a|=(b&63)<<12;

				if ((b=in.read())==-1) {
			    	throw new IOException("Unexpected EOF");
		   		}
				if ((b&0xc0)!=0x80) {
					throw new IOException("Unexcepted byte in UTF-8 character");
				}
				a|=(b&63)<<6;

				if ((b=in.read())==-1) {
			    	throw new IOException("Unexpected EOF");
		   		}
				if ((b&0xc0)!=0x80) {
					throw new IOException("Unexcepted byte in UTF-8 character");
				}
				a|=((b&63));

				return 0x04000000|(a&0x1fffff);
			} 
			throw new IOException("Unknown UTF-8 encoding");
		}
		
		// 3 byte encoding
		if ((b&0xf0) == 0xe0) {
			int a=(b&15)<<12;
			
			if ((b=in.read())==-1) {
		    	throw new IOException("Unexpected EOF");
	   		}
			if ((b&0xc0)!=0x80) {
				throw new IOException("Unexcepted byte in UTF-8 character");
			}
			a|=(b&63)<<6;

			if ((b=in.read())==-1) {
		    	throw new IOException("Unexpected EOF");
	   		}
			if ((b&0xc0)!=0x80) {
				throw new IOException("Unexcepted byte in UTF-8 character");
			}
			a|=(b&63);

			return 0x03000000|(a&0xffff);
		} 
		
		// 2 byte encoding
		int a=(b&31)<<6;
		
		// Only lead bytes 0xC0 to 0xDF reach here, the other ranges having returned or thrown; C3
		// A9 gives (3<<6)|41 = 0xE9, returned as 0x020000E9.
		if ((b=in.read())==-1) {
	    	throw new IOException("Unexpected EOF");
   		}
		if ((b&0xc0)!=0x80) {
			throw new IOException("Unexcepted byte in UTF-8 character (2 byte encoding encounter 0x"+Integer.toHexString(b&255)+")");
		}
		a|=(b&63);
		return 0x02000000|(a&0xffff);
	}
	
	/**
	 * Stored as x, y, width, height, the order restoreClip hands back to setClip.
	 */
	public static int[] saveClip(Graphics g) {
		int[] rc=new int[4];
		rc[0]=g.getClipX();
		rc[1]=g.getClipY();
		rc[2]=g.getClipWidth();
		rc[3]=g.getClipHeight();
		return rc;
	}
	
	public static void restoreClip(Graphics g,int[] rc) {
		g.setClip(rc[0],rc[1],rc[2],rc[3]);
	}

	// face, style and size bits are packed into one int
	public static Font fontFor(int r){
		// The masks line up with the bits of Font's FACE_, STYLE_ and SIZE_ constants, so one int
		// carries all three.
		return Font.getFont(r&0x60, r&0x07, r&0x18);
	}
}
