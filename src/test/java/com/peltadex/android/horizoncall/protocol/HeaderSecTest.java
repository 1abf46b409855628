package com.peltadex.android.horizoncall.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.peltadex.android.horizoncall.protocol_v2.MiniHeader_v2;

import org.junit.Test;

public class HeaderSecTest
{
	@Test
	public void headerSecCarriesFlaggedInstructionExtTerminalAndBillingLittleEndian()
	{
		HeaderSec header = new HeaderSec(5, 0x0102030405060708L, "ABCDEFGHIJ", 42L);

		assertEquals(32, header.data.length);
		assertArrayEquals(new byte[] {(byte) 0x9E, (byte) 0x8E, (byte) 0x9E, (byte) 0x8C, 4, 69},
				java.util.Arrays.copyOfRange(header.data, 0, 6));
		assertEquals(0x08, header.data[6]);
		assertEquals(0x01, header.data[13]);
		assertEquals('A', header.data[14]);
		assertEquals(42, header.data[24]);

		HeaderSec parsed = new HeaderSec(header.data);
		assertTrue(parsed.miniHeader.ValidateHeader());
		assertEquals(69, parsed.miniHeader.instruction);
		assertEquals(0x0102030405060708L, parsed.userext);
		assertEquals("ABCDEFGHIJ", parsed.terminalString);
		assertEquals(42L, parsed.billingId);
	}

	@Test
	public void miniHeaderV2ValidatesTheHeaderItWrites()
	{
		assertTrue(new MiniHeader_v2(new MiniHeader_v2((short) 75).data).ValidateHeader());
	}
}
