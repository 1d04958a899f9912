/*
 * Checks how Descriptor encodes a tag, a value length and a value, both flat and nested. It also
 * checks parsing back and printing, and that empty or overlong input is rejected.
 */
package com.solvolia.ch.drm.tokenGenerator.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solvolia.ch.drm.tokenGenerator.api.TokenProcessingException;

import java.nio.BufferUnderflowException;
import java.util.List;

import org.junit.Test;

public class DescriptorTest {

	@Test
	public void bytesOfSeveralDescriptorsParseBack() {
		byte[] bytes = Descriptor.descriptorsToBytes(new Descriptor(1, (short) 0x0102), new Descriptor(2, 7));
		// Each descriptor is a 4-byte tag, a 4-byte value length and the value. The short 0x0102
		// gives tag 1, length 2 and bytes 1 2, and the int 7 gives tag 2, length 4 and bytes 0 0 0
		// 7, for 22 bytes in all.
		assertArrayEquals(new byte[] { 0, 0, 0, 1, 0, 0, 0, 2, 1, 2, 0, 0, 0, 2, 0, 0, 0, 4, 0, 0, 0, 7 }, bytes);

		List<Descriptor> parsed = Descriptor.fromBytes(bytes);
		assertEquals(2, parsed.size());
		assertEquals(2, parsed.get(1).tag());
		assertArrayEquals(new byte[] { 0, 0, 0, 7 }, parsed.get(1).value());
		assertEquals(1, Descriptor.singleFromBytes(bytes).tag());
	}

	@Test
	public void nestedDescriptorKeepsChildrenAndPrintsThem() {
		Descriptor child = new Descriptor(0x61, new byte[] { (byte) 0xab });
		Descriptor parent = new Descriptor(0x60, child, new Descriptor(0x63, 5));
		assertEquals(2, parent.getDescriptors().size());
		// Lengths include the 8-byte header: the first child is 8+1=9, the int child 8+4=12, and
		// the parent is 8 plus their 21 bytes, which makes 29.
		assertEquals(8 + 9 + 12, parent.length());

		Descriptor reparsed = Descriptor.singleFromBytes(parent.bytes());
		// Parsing gives a flat descriptor whose value still holds the children's bytes, and those
		// are read again with fromBytes.
		assertTrue(reparsed.getDescriptors().isEmpty());
		assertEquals(0x61, Descriptor.fromBytes(reparsed.value()).get(0).tag());

		String text = parent.toString();
		assertTrue(text, text.startsWith("Descriptor[ tag=0x60, descriptorLength=29, valueLength=21"));
		assertTrue(text, text.contains("\n\t\tDescriptor[ tag=0x61, descriptorLength=9, valueLength=1, value=ab ]"));
	}

	@Test(expected = BufferUnderflowException.class)
	public void lengthPastTheInputIsRejectedBeforeAllocating() {
		// The declared length 0x7fffffff exceeds the single byte that remains, and the parse ends
		// in BufferUnderflowException.
		Descriptor.fromBytes(new byte[] { 0, 0, 0, 1, 0x7f, (byte) 0xff, (byte) 0xff, (byte) 0xff, 9 });
	}

	@Test
	public void emptyInputIsRejected() {
		try {
			Descriptor.fromBytes(new byte[0]);
			fail();
		} catch (TokenProcessingException e) {
			assertEquals(TokenProcessingException.Reason.InvalidInputParameter, e.getReason());
		}
		try {
			Descriptor.descriptorsToBytes();
			fail();
		} catch (TokenProcessingException e) {
			assertEquals(TokenProcessingException.Reason.InvalidInputParameter, e.getReason());
		}
	}
}
