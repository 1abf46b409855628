package com.peltadex.android.horizoncall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peltadex.android.horizoncall.language.PinYin;
import com.peltadex.android.horizoncall.language.UnicodeGBK2Alpha;

import org.junit.Test;

public class ChineseToPinYinTest
{
	@Test
	public void chineseContactNameGetsPinyinSearchKeyAndInitials() throws Exception
	{
		assertTrue(ChineseToPinYin.ContainsPinYin("张三"));
		assertFalse(ChineseToPinYin.ContainsPinYin("Anna Li"));

		assertEquals("zhangsan", ChineseToPinYin.ConvertPinyin("张三"));
		assertEquals("zs", ChineseToPinYin.GetInitials("张三"));
		assertEquals("zs", UnicodeGBK2Alpha.getSimpleCharsOfString("张三"));
		// Mixed text keeps its Latin part; ü is written v.
		assertEquals("annalv", PinYin.getPinYin("anna吕"));
	}
}
