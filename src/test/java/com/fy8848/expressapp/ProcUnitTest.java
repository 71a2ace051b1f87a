/*
 * Unit checks, run under Robolectric, of the ProcUnit text helpers and of the district list that
 * CityCode reads from R.array.district.
 */
package com.fy8848.expressapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fy8848.expressapp.other.CityCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the record screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class ProcUnitTest {

    @Test
    public void md5IsLowercaseHexOfUtf8() {
        // The standard MD5 digest of "hello", in lowercase hex.
        assertEquals("5d41402abc4b2a76b9719d911017c592", ProcUnit.md5("hello"));
        // A multibyte UTF-8 character still yields 32 hex digits.
        assertEquals(32, ProcUnit.md5("密").length());
    }

    @Test
    public void certNoNeedsEighteenCharactersAndItsCheckCharacter() {
        assertTrue(ProcUnit.checkCertNo("11010519491231002X"));
        assertTrue(ProcUnit.checkCertNo("11010519491231002x"));
        // The weighted sum is 195, and 195 % 11 is 8, which maps to table entry 4; a final 5
        // therefore fails.
        assertTrue(ProcUnit.checkCertNo("440524188001010014"));
        assertFalse(ProcUnit.checkCertNo("440524188001010015"));
        assertFalse(ProcUnit.checkCertNo("44052418800101001"));
        // An X anywhere but the last place breaks the pattern before any sum is taken.
        assertFalse(ProcUnit.checkCertNo("4405241880010100X4"));
    }

    @Test
    public void telNoAcceptsEmptyMobileAndFixedLineAndGivesAReasonOtherwise() {
        for (String sGood : new String[] { "", "13812345678", "010-12345678", "075512345678" })
            assertEquals(sGood, "", ProcUnit.checkTelNo(sGood));
        assertEquals("只能包含数字", ProcUnit.checkTelNo("138 1234 5678"));
        // Ten digits, a leading 2, and eight digits without a leading 0 all pass the digits-only
        // check but match neither pattern.
        for (String sBad : new String[] { "1381234567", "23812345678", "12345678" })
            assertEquals(sBad, "位数或格式错误", ProcUnit.checkTelNo(sBad));
    }

    @Test
    public void stringIncKeepsWidthAndLeavesTextsWithoutTrailingDigits() {
        assertEquals("YT0100", ProcUnit.stringInc("YT0099"));
        assertEquals("100", ProcUnit.stringInc("99"));
        // Nineteen digits, which is beyond the range of a long.
        assertEquals("9787000000000000001", ProcUnit.stringInc("9787000000000000000"));
        assertEquals("A12B", ProcUnit.stringInc("A12B"));
        assertEquals("", ProcUnit.stringInc(""));
    }

    @Test
    public void keyValueAndKeyShowSplitAtTheFirstDash() {
        assertEquals("11", ProcUnit.keyValue("11-居民身份证"));
        assertEquals("居民身份证", ProcUnit.keyShow("11-居民身份证"));
        assertEquals("310100", ProcUnit.keyValue("310100"));
        // Without a dash, both helpers give back the whole text.
        assertEquals("310100", ProcUnit.keyShow("310100"));
        assertEquals("", ProcUnit.photoToBase64(null, 40));
    }

    @Test
    public void districtGivesEveryProvinceAndOnlyItsPrefectureCities() {
        CityCode oCity = new CityCode(RuntimeEnvironment.getApplication(), R.array.district);
        String[] aProvince = oCity.getProvince().split(",");
        // The province list is a comma-separated string of 34 code-name entries. Beijing has one
        // city entry, Jiangsu has 13, and Taiwan has none.
        assertEquals(34, aProvince.length);
        assertEquals("110100-北京市", oCity.getCity("110000-北京市"));
        assertTrue(oCity.getCity("320000-江苏省").startsWith("320100-南京市,320200-无锡市,"));
        assertEquals(13, oCity.getCity("320000-江苏省").split(",").length);
        assertEquals("", oCity.getCity("710000-台湾省"));
    }
}
