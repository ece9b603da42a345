/*
 * Checks how the IAB privacy providers read consent and do-not-sell signals from
 * SharedPreferences, and how AdapterPrivacyForwarder and PrivacyService rank and combine them.
 * Each test writes TCF, US Privacy or GPP values built with IabStrings into a cleared store, then
 * queries a provider, a resolve function, the forwarder or PrivacyService. The providers are
 * getters, so every read builds them fresh over the current prefs. Manual flags live in the global
 * ManualPrivacyState, which tearDown resets so they do not carry into other tests.
 */
package io.cloudx.sdk.internal.privacy

import android.content.SharedPreferences
import io.cloudx.sdk.internal.geo.GeoInfo
import io.cloudx.sdk.internal.privacy.IabStrings.GPP_HEADER_EU_TCF
import io.cloudx.sdk.internal.privacy.IabStrings.GPP_HEADER_US_CA
import io.cloudx.sdk.internal.privacy.IabStrings.GPP_HEADER_US_NATIONAL
import io.cloudx.sdk.internal.util.createIabSharedPreferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrivacyDecodingTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * Assigned in setUp from createIabSharedPreferences, hence lateinit.
     */
    private lateinit var prefs: SharedPreferences
    private val vendor = IabTcfProvider.CLOUDX_TCF_VENDOR_ID

    private val tcf get() = IabTcfProvider(prefs)
    private val us get() = IabUsPrivacyProvider(prefs)
    private val gpp get() = IabGppProvider(prefs)
    /**
     * With no override handlers, only the IAB providers and the manual state decide.
     */
    private val forwarder get() = AdapterPrivacyForwarder(context, prefs, tcf, us, gpp, overrideHandlers = emptyList())

    @Before
    fun setUp() {
        prefs = createIabSharedPreferences(context)
        // Clearing with a synchronous commit means each test starts with no stored strings at all.
        prefs.edit().clear().commit()
    }

    @After
    fun tearDown() {
        ManualPrivacyState.hasUserConsent = null
        ManualPrivacyState.isDoNotSell = null
    }

    /**
     * commit, not apply, so the value is stored before the next read.
     */
    private fun put(key: String, value: String) = prefs.edit().putString(key, value).commit()

    @Test
    fun tcfStringDecodesPurposesAndVendorConsent() {
        put("IABTCF_TCString", IabStrings.tcString(purpose1 = true, purpose2 = true, vendorId = vendor, vendorConsent = true))
        assertEquals(GppConsent(true, true, true), tcf.decodeTcf())
        // Purposes 1 and 2 plus the vendor's consent resolve to true.
        assertEquals(true, resolveIabGdprConsent(tcf, gpp))

        // The same consent written in range encoding resolves the same way.
        put("IABTCF_TCString", IabStrings.tcString(true, true, vendor, vendorConsent = true, range = true))
        assertEquals(true, resolveIabGdprConsent(tcf, gpp))

        put("IABTCF_TCString", IabStrings.tcString(true, true, vendor, vendorConsent = false, range = true))
        // A range encoding with no entry for the vendor means no consent.
        assertEquals(false, resolveIabGdprConsent(tcf, gpp))

        put("IABTCF_TCString", IabStrings.tcString(purpose1 = false, purpose2 = true, vendorId = vendor, vendorConsent = true))
        // A missing purpose 1 is enough to make the result false, even though the vendor
        // consented.
        assertEquals(false, resolveIabGdprConsent(tcf, gpp))

        prefs.edit().putInt("IABTCF_gdprApplies", 0).commit()
        // Once gdprApplies is stored as 0, the result is null even though a consenting string is
        // still stored.
        assertNull(resolveIabGdprConsent(tcf, gpp))
    }

    @Test
    fun usPrivacyStringGivesDoNotSell() {
        // With nothing stored the result is null, not false.
        assertNull(resolveIabUsPrivacyDoNotSell(us))
        put("IABUSPrivacy_String", "1YYN")
        assertEquals(true, resolveIabUsPrivacyDoNotSell(us))
        put("IABUSPrivacy_String", "1YNN")
        assertEquals(false, resolveIabUsPrivacyDoNotSell(us))
        put("IABUSPrivacy_String", "1---")
        // Dashes give null, leaving the decision to other sources.
        assertNull(resolveIabUsPrivacyDoNotSell(us))
    }

    @Test
    fun gppSectionsAreFoundThroughTheHeader() {
        put("IABGPP_HDR_GppString", "$GPP_HEADER_US_CA~${IabStrings.usCaSection(saleOptOut = 1, sharingOptOut = 2)}")
        // The header lists only US-CA, so that section is found, while US-National is absent and
        // gives null.
        assertTrue(gpp.decodeGpp(GppTarget.US_CA)!!.requiresPiiRemoval())
        assertNull(gpp.decodeGpp(GppTarget.US_NATIONAL))

        put("IABGPP_HDR_GppString", "$GPP_HEADER_US_NATIONAL~${IabStrings.usNationalSection(2, 2)}")
        assertEquals(GppConsent(gpcSale = 2, guardianDoNotSell = 2), gpp.decodeGpp(GppTarget.US_NATIONAL))

        // Header with the range 7..8: US-National, then US-CA.
        val rangeHeader = IabStrings.encode("000011" + "000001" + "000000000001" + "1" + "01011" + "11")
        put(
            "IABGPP_HDR_GppString",
            "$rangeHeader~${IabStrings.usNationalSection(2, 2)}~${IabStrings.usCaSection(2, 1)}"
        )
        // With both opt-outs at 2 US-National needs no removal, while the US-CA section's sharing
        // opt-out of 1 does.
        assertFalse(gpp.decodeGpp(GppTarget.US_NATIONAL)!!.requiresPiiRemoval())
        assertTrue(gpp.decodeGpp(GppTarget.US_CA)!!.requiresPiiRemoval())

        put("IABGPP_GppSID", "7_8")
        // The stored id list "7_8" is split on underscores into integers.
        assertEquals(listOf(7, 8), gpp.gppSid())
    }

    @Test
    fun consentFallsBackFromGppToTcfToManual() {
        ManualPrivacyState.hasUserConsent = true
        // Only the manual flag is set, so it decides the result.
        assertEquals(true, forwarder.resolveHasUserConsent())

        put("IABTCF_TCString", IabStrings.tcString(false, false, vendor, vendorConsent = false))
        // A stored TCF string outranks the manual true.
        assertEquals(false, forwarder.resolveHasUserConsent())

        val granted = IabStrings.tcString(true, true, vendor, vendorConsent = true)
        put("IABGPP_HDR_GppString", "$GPP_HEADER_EU_TCF~$granted")
        // A GPP string with an EU TCF section outranks the stand-alone TCF string.
        assertEquals(true, forwarder.resolveHasUserConsent())
    }

    @Test
    fun doNotSellFallsBackFromGppToUsPrivacyToManual() {
        // With no source of any kind, the result is null.
        assertNull(forwarder.resolveIsDoNotSell())
        ManualPrivacyState.isDoNotSell = true
        assertEquals(true, forwarder.resolveIsDoNotSell())

        put("IABUSPrivacy_String", "1YNN")
        // The US Privacy string outranks the manual flag.
        assertEquals(false, forwarder.resolveIsDoNotSell())

        put("IABGPP_HDR_GppString", "$GPP_HEADER_US_NATIONAL~${IabStrings.usNationalSection(1, 2)}")
        // A GPP US-National sale opt-out of 1 outranks the US Privacy string's answer of false.
        assertEquals(true, forwarder.resolveIsDoNotSell())
    }

    @Test
    fun privacyServiceClearsPersonalDataByRegion() {
        val euUser = GeoInfo(emptyMap(), mapOf("gdpr-applies" to "true"), null)
        val usUser = GeoInfo(emptyMap(), mapOf("cloudfront-viewer-country-iso3" to "USA"), null)
        // Purpose 2 is refused while the vendor consents.
        val refused = IabStrings.tcString(true, false, vendor, vendorConsent = true)
        put("IABTCF_TCString", refused)
        put("IABUSPrivacy_String", "1YYN")

        // With these stored signals both the EU and the US user have personal data cleared, while
        // GeoInfo.EMPTY has none cleared, so the region drawn from geo data changes the outcome.
        assertTrue(PrivacyService(context, euUser, tcf, us, gpp).shouldClearPersonalData())
        assertTrue(PrivacyService(context, usUser, tcf, us, gpp).shouldClearPersonalData())
        assertFalse(PrivacyService(context, GeoInfo.EMPTY, tcf, us, gpp).shouldClearPersonalData())
    }
}
