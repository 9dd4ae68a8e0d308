/*
 * Static helpers for a card-reader integration built on the Parameter, PublicKey and
 * ApplicationIdentifier types of the reader API. Three switch-based methods turn a Parameter into
 * a tag string. Each covers a different set of parameters and PIN options and returns null for
 * anything it does not list. Fixed tables supply key entries, application identifiers and three
 * ordered Parameter lists, and a caller can pass the members of those lists to the switch methods.
 * Amount formatting, a terminal-capabilities string kept in the default shared preferences, and a
 * log-friendly map dump complete the class. The only shared mutable state is the lazily built key
 * list, which every caller receives as the same instance.
 */
package com.melnenia.lib.reader.utils.rp750x;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static members and is declared final, so it cannot be subclassed; the static key list
 * field is the only state it keeps between calls.
 */
public final class RP750xHelper {
    /**
     * Maps a Parameter to its tag string. Card data objects get hex tag strings, such as "9F02"
     * for AmountAuthorizedNumeric. EncryptedTrack, KSN and OnlinePINBlock get the plain names
     * "EncTrack", "KSN" and "PinBlock". There is no default branch, so any other Parameter, such
     * as PAN or Track2EquivalentData, yields null. A null parameter throws NullPointerException
     * when the switch reads it. includePin affects only the OnlinePINBlock case.
     */
    public static String tlvNameToTag(Parameter parameter, boolean includePin) {
        // Stays null unless a case assigns it; that null is the "not mapped" result callers
        // receive.
        String retString = null;

        switch (parameter) {
            // Tags
            case ApplicationIdentifier:
                retString = "4F";
                break;
            case ApplicationLabel:
                retString = "50";
                break;
            case TransactionDate:
                retString = "9A";
                break;
            case AmountAuthorizedNumeric:
                retString = "9F02";
                break;
            case AmountOtherNumeric:
                retString = "9F03";
                break;
            case TerminalCountryCode:
                retString = "9F1A";
                break;
            case TerminalVerificationResults:
                retString = "95";
                break;
            case TransactionCurrencyCode:
                retString = "5F2A";
                break;
            case ApplicationInterchangeProfile:
                retString = "82";
                break;
            case UnpredictableNumber:
                retString = "9F37";
                break;
            case ApplicationTransactionCounter:
                retString = "9F36";
                break;
            case TerminalType:
                retString = "9F35";
                break;
            case InterfaceDeviceSerialNumber:
                retString = "9F1E";
                break;
            case ApplicationVersionNumber:
                retString = "9F09";
                break;
            case TransactionType:
                retString = "9C";
                break;
            case ApplicationCryptogram:
                retString = "9F26";
                break;
            case CryptogramInformationData:
                retString = "9F27";
                break;
            case IssuerApplicationData:
                retString = "9F10";
                break;
            case TerminalCapabilities:
                retString = "9F33";
                break;
            case CardholderVerificationMethodResult:
                retString = "9F34";
                break;
            case TransactionSequenceCounter:
                retString = "9F41";
                break;
            case POSEntryMode:
                retString = "9F39";
                break;
            case TransactionTime:
                retString = "9F21";
                break;
            case PANSequenceNumber:
                retString = "5F34";
                break;
            case ApplicationExpirationDate:
                retString = "5F24";
                break;
            case DedicatedFileName:
                retString = "84";
                break;
            case CardHolderName:
                retString = "5F20";
                break;
            case CardholderVerificationMethodList:
                retString = "8E";
                break;

            //Others
            case EncryptedTrack:
                retString = "EncTrack";
                break;
            case KSN:
                retString = "KSN";
                break;
            // With includePin false this case assigns nothing and just breaks, so OnlinePINBlock
            // maps to null exactly like an unlisted Parameter.
            case OnlinePINBlock:
                if (includePin)
                    retString = "PinBlock";
                break;
        }
        return retString;
    }

    /**
     * A narrower mapping that covers only three Parameters; every other Parameter, including all
     * the card tags handled by tlvNameToTag, yields null. Here the flag gates KSN, which is
     * returned only when includePin is false. In tlvNameToTag the flag gates the PIN entry
     * instead. EncryptedIsoPinBlock maps to "PinBlock" whatever the flag.
     */
    public static String tlvNameToTagMagnetic(Parameter parameter, boolean includePin) {
        String retString = null;

        switch (parameter) {
            // Tags
            case EncryptedTrack:
                retString = "EncTrack";
                break;
            // Example: tlvNameToTagMagnetic(KSN, true) returns null, while
            // tlvNameToTagMagnetic(KSN, false) returns "KSN".
            case KSN:
                if (!includePin)
                    retString = "KSN";
                break;
            case EncryptedIsoPinBlock:
                retString = "PinBlock";
                break;
        }
        return retString;
    }

    /**
     * Uses the same card-tag table and hex strings as tlvNameToTag, except that
     * CardholderVerificationMethodList has no case here and there is no PIN flag. Of the non-hex
     * names only "EncTrack" is produced, so KSN and both PIN parameters give null. A tag changed
     * in one table must be changed in the other to keep the two in step.
     */
    public static String tlvNameToTagAdvice(Parameter parameter) {
        String retString = null;

        switch (parameter) {
            // Tags
            case ApplicationIdentifier:
                retString = "4F";
                break;
            case ApplicationLabel:
                retString = "50";
                break;
            case TransactionDate:
                retString = "9A";
                break;
            case AmountAuthorizedNumeric:
                retString = "9F02";
                break;
            case AmountOtherNumeric:
                retString = "9F03";
                break;
            case TerminalCountryCode:
                retString = "9F1A";
                break;
            case TerminalVerificationResults:
                retString = "95";
                break;
            case TransactionCurrencyCode:
                retString = "5F2A";
                break;
            case ApplicationInterchangeProfile:
                retString = "82";
                break;
            case UnpredictableNumber:
                retString = "9F37";
                break;
            case ApplicationTransactionCounter:
                retString = "9F36";
                break;
            case TerminalType:
                retString = "9F35";
                break;
            case InterfaceDeviceSerialNumber:
                retString = "9F1E";
                break;
            case ApplicationVersionNumber:
                retString = "9F09";
                break;
            case TransactionType:
                retString = "9C";
                break;
            case ApplicationCryptogram:
                retString = "9F26";
                break;
            case CryptogramInformationData:
                retString = "9F27";
                break;
            case IssuerApplicationData:
                retString = "9F10";
                break;
            case TerminalCapabilities:
                retString = "9F33";
                break;
            case CardholderVerificationMethodResult:
                retString = "9F34";
                break;
            case TransactionSequenceCounter:
                retString = "9F41";
                break;
            case POSEntryMode:
                retString = "9F39";
                break;
            case TransactionTime:
                retString = "9F21";
                break;
            case PANSequenceNumber:
                retString = "5F34";
                break;
            case ApplicationExpirationDate:
                retString = "5F24";
                break;
            case DedicatedFileName:
                retString = "84";
                break;
            case CardHolderName:
                retString = "5F20";
                break;
            // EncryptedTrack is the only non-tag name this mapping returns.
            case EncryptedTrack:
                retString = "EncTrack";
                break;
        }
        return retString;
    }

    /**
     * Turns decimal amount text into a count of hundredths, left-padded with zeros to 12 digits. A
     * comma is treated as the decimal point, then the value is multiplied by 100 and rounded half
     * up for non-negative amounts. Example: "12,34" becomes "12.34", the product may come out as
     * 1233.9999..., adding 0.5 gives about 1234.49, the cast truncates that to 1234, and padding
     * yields "000000001234".
     */
    public static String convertAmount(String amount) {
        String amountString;

        // Every comma is replaced, so "1.234,56" becomes "1.234.56" and Double.parseDouble then
        // throws NumberFormatException. A null amount throws NullPointerException at this call.
        amount = amount.replace(",", ".");
        double amountDouble = Double.parseDouble(amount);

        // The cast to long truncates toward zero, so adding 0.5 first rounds to the nearest
        // hundredth and absorbs binary floating error such as 1233.9999. A double too large for a
        // long saturates at Long.MAX_VALUE under Java's narrowing rules.
        long amountLong = (long)((amountDouble * 100) + 0.5);

        // Long.toString gives plain digits with no grouping separators, which is what the zero
        // padding below counts.
        amountString = Long.toString(amountLong);
        // Pads to exactly 12 characters. A value that already has 12 or more digits is neither
        // padded nor trimmed, so 1234567890123 stays 13 digits long.
        while (amountString.length() < 12) {
            amountString = "0" + amountString;
        }
        return amountString;
    }

    /**
     * Reads the terminal capabilities hex string from the app's default shared preferences. It
     * falls back to "E0F0C8" until setTerminalCapabilities has stored a value.
     */
    public static String getTerminalCapabilities(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // This key must match the one written in setTerminalCapabilities, trailing underscore
        // included, or the stored value is never found and the default is returned.
        return preferences.getString("rp750x_terminal_capabilities_", "E0F0C8");
    }

    /**
     * Stores the terminal capabilities string under the key that getTerminalCapabilities reads.
     * Under SharedPreferences rules, putting a null string removes the key, so a null tc makes the
     * getter return the default again.
     */
    public static void setTerminalCapabilities(Context context, String tc) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // commit writes to storage synchronously and blocks the calling thread until it finishes,
        // so a following getTerminalCapabilities sees the new value.
        preferences.edit().putString("rp750x_terminal_capabilities_", tc).commit();
    }

    /**
     * Cache for getPublicKeyList. It is null until the first call builds it, and after that it is
     * shared by every caller for as long as the class stays loaded.
     */
    private static List<PublicKey> _publicKeyList;

    /**
     * Builds the fixed key table on the first call and returns that same ArrayList on every later
     * call, so an entry added or removed by one caller is seen by all later callers. Each entry
     * passes five strings: a ten-hex-digit value shared by its group, a two-hex-digit index that
     * differs within the group, a long hex string, a short hex string ("03" or "FF"), and a
     * 40-hex-digit string. The group values are the same prefixes that start entries in
     * getAidsSet.
     */
    public static List<PublicKey> getPublicKeyList() {
        // Only the first call passes this check; later calls skip the whole block and return the
        // cached list without rebuilding it.
        if (_publicKeyList == null) {
            // The field is assigned before filling, so the list is filled in place; it ends with
            // 13 entries in four groups of 3, 3, 4 and 3, appended in the order written.
            _publicKeyList = new ArrayList<PublicKey>();

            //Visa CA Keys fixed
            _publicKeyList.add(new PublicKey("A000000003", "07", "A89F25A56FA6DA258C8CA8B40427D927B4A1EB4D7EA326BBB12F97DED70AE5E4480FC9C5E8A972177110A1CC318D06D2F8F5C4844AC5FA79A4DC470BB11ED635699C17081B90F1B984F12E92C1C529276D8AF8EC7F28492097D8CD5BECEA16FE4088F6CFAB4A1B42328A1B996F9278B0B7E3311CA5EF856C2F888474B83612A82E4E00D0CD4069A6783140433D50725F", "03", "B4BC56CC4E88324932CBC643D6898F6FE593B172"));
            _publicKeyList.add(new PublicKey("A000000003", "08", "D9FD6ED75D51D0E30664BD157023EAA1FFA871E4DA65672B863D255E81E137A51DE4F72BCC9E44ACE12127F87E263D3AF9DD9CF35CA4A7B01E907000BA85D24954C2FCA3074825DDD4C0C8F186CB020F683E02F2DEAD3969133F06F7845166ACEB57CA0FC2603445469811D293BFEFBAFAB57631B3DD91E796BF850A25012F1AE38F05AA5C4D6D03B1DC2E568612785938BBC9B3CD3A910C1DA55A5A9218ACE0F7A21287752682F15832A678D6E1ED0B", "03", "20D213126955DE205ADC2FD2822BD22DE21CF9A8"));
            _publicKeyList.add(new PublicKey("A000000003", "09", "9D912248DE0A4E39C1A7DDE3F6D2588992C1A4095AFBD1824D1BA74847F2BC4926D2EFD904B4B54954CD189A54C5D1179654F8F9B0D2AB5F0357EB642FEDA95D3912C6576945FAB897E7062CAA44A4AA06B8FE6E3DBA18AF6AE3738E30429EE9BE03427C9D64F695FA8CAB4BFE376853EA34AD1D76BFCAD15908C077FFE6DC5521ECEF5D278A96E26F57359FFAEDA19434B937F1AD999DC5C41EB11935B44C18100E857F431A4A5A6BB65114F174C2D7B59FDF237D6BB1DD0916E644D709DED56481477C75D95CDD68254615F7740EC07F330AC5D67BCD75BF23D28A140826C026DBDE971A37CD3EF9B8DF644AC385010501EFC6509D7A41", "03", "1FF80A40173F52D7D27E0F26A146A1C8CCB29046"));
            //MasterCard Fixed CA Keys
            _publicKeyList.add(new PublicKey("A000000004", "04", "A6DA428387A502D7DDFB7A74D3F412BE762627197B25435B7A81716A700157DDD06F7CC99D6CA28C2470527E2C03616B9C59217357C2674F583B3BA5C7DCF2838692D023E3562420B4615C439CA97C44DC9A249CFCE7B3BFB22F68228C3AF13329AA4A613CF8DD853502373D62E49AB256D2BC17120E54AEDCED6D96A4287ACC5C04677D4A5A320DB8BEE2F775E5FEC5", "03", "381A035DA58B482EE2AF75F4C3F2CA469BA4AA6C"));
            _publicKeyList.add(new PublicKey("A000000004", "05", "B8048ABC30C90D976336543E3FD7091C8FE4800DF820ED55E7E94813ED00555B573FECA3D84AF6131A651D66CFF4284FB13B635EDD0EE40176D8BF04B7FD1C7BACF9AC7327DFAA8AA72D10DB3B8E70B2DDD811CB4196525EA386ACC33C0D9D4575916469C4E4F53E8E1C912CC618CB22DDE7C3568E90022E6BBA770202E4522A2DD623D180E215BD1D1507FE3DC90CA310D27B3EFCCD8F83DE3052CAD1E48938C68D095AAC91B5F37E28BB49EC7ED597", "03", "EBFA0D5D06D8CE702DA3EAE890701D45E274C845"));
            _publicKeyList.add(new PublicKey("A000000004", "06", "CB26FC830B43785B2BCE37C81ED334622F9622F4C89AAE641046B2353433883F307FB7C974162DA72F7A4EC75D9D657336865B8D3023D3D645667625C9A07A6B7A137CF0C64198AE38FC238006FB2603F41F4F3BB9DA1347270F2F5D8C606E420958C5F7D50A71DE30142F70DE468889B5E3A08695B938A50FC980393A9CBCE44AD2D64F630BB33AD3F5F5FD495D31F37818C1D94071342E07F1BEC2194F6035BA5DED3936500EB82DFDA6E8AFB655B1EF3D0D7EBF86B66DD9F29F6B1D324FE8B26CE38AB2013DD13F611E7A594D675C4432350EA244CC34F3873CBA06592987A1D7E852ADC22EF5A2EE28132031E48F74037E3B34AB747F", "03", "F910A1504D5FFB793D94F3B500765E1ABCAD72D9"));
            //UnionPay Fixed CA Keys
            _publicKeyList.add(new PublicKey("A000000333", "01", "BBE9066D2517511D239C7BFA77884144AE20C7372F515147E8CE6537C54C0A6A4D45F8CA4D290870CDA59F1344EF71D17D3F35D92F3F06778D0D511EC2A7DC4FFEADF4FB1253CE37A7B2B5A3741227BEF72524DA7A2B7B1CB426BEE27BC513B0CB11AB99BC1BC61DF5AC6CC4D831D0848788CD74F6D543AD37C5A2B4C5D5A93B", "03", "E881E390675D44C2DD81234DCE29C3F5AB2297A0"));
            _publicKeyList.add(new PublicKey("A000000333", "02", "A3767ABD1B6AA69D7F3FBF28C092DE9ED1E658BA5F0909AF7A1CCD907373B7210FDEB16287BA8E78E1529F443976FD27F991EC67D95E5F4E96B127CAB2396A94D6E45CDA44CA4C4867570D6B07542F8D4BF9FF97975DB9891515E66F525D2B3CBEB6D662BFB6C3F338E93B02142BFC44173A3764C56AADD202075B26DC2F9F7D7AE74BD7D00FD05EE430032663D27A57", "03", "03BB335A8549A03B87AB089D006F60852E4B8060"));
            _publicKeyList.add(new PublicKey("A000000333", "03", "B0627DEE87864F9C18C13B9A1F025448BF13C58380C91F4CEBA9F9BCB214FF8414E9B59D6ABA10F941C7331768F47B2127907D857FA39AAF8CE02045DD01619D689EE731C551159BE7EB2D51A372FF56B556E5CB2FDE36E23073A44CA215D6C26CA68847B388E39520E0026E62294B557D6470440CA0AEFC9438C923AEC9B2098D6D3A1AF5E8B1DE36F4B53040109D89B77CAFAF70C26C601ABDF59EEC0FDC8A99089140CD2E817E335175B03B7AA33D", "03", "87F0CD7C0E86F38F89A66F8C47071A8B88586F26"));
            _publicKeyList.add(new PublicKey("A000000333", "04", "BC853E6B5365E89E7EE9317C94B02D0ABB0DBD91C05A224A2554AA29ED9FCB9D86EB9CCBB322A57811F86188AAC7351C72BD9EF196C5A01ACEF7A4EB0D2AD63D9E6AC2E7836547CB1595C68BCBAFD0F6728760F3A7CA7B97301B7E0220184EFC4F653008D93CE098C0D93B45201096D1ADFF4CF1F9FC02AF759DA27CD6DFD6D789B099F16F378B6100334E63F3D35F3251A5EC78693731F5233519CDB380F5AB8C0F02728E91D469ABD0EAE0D93B1CC66CE127B29C7D77441A49D09FCA5D6D9762FC74C31BB506C8BAE3C79AD6C2578775B95956B5370D1D0519E37906B384736233251E8F09AD79DFBE2C6ABFADAC8E4D8624318C27DAF1", "03", "F527081CF371DD7E1FD4FA414A665036E0F5E6E5"));
            //Mir Fixed CA Keys
            _publicKeyList.add(new PublicKey("A000000658", "31", "DB2E9258EA946BE45EB4DD8CC5EBE9C09584C185625222372DE4050AB044C6EE754D374E75156B4FB263257B7D4DB9DB28B694380980A75CC727453B8016E06A1DB1CA5E1C3EBB3314A90025D37DFC9C88CA2FA0434F60713AD36F9D493EB4794E3F962C9EC14B6ACFDFC3C094EB1AE8042229A1387CF8640F19891303BE952380DBF820EDBD9C3F0898E146733B87EE9F48768211D8C28A6042E6549054CA6090E31F6B00F59A1914169E8D55C2C244FFE817FD9A3309112DD08E564F7C44EE0C3E9967620D942C956B0F3B934227587684802B751B07074F9FB063F231DCEEB89970185846D94FB14777AE9DE4344D","FF","7776F0A48A233A13EAAEA5D901B30ED283640C37"));
            _publicKeyList.add(new PublicKey("A000000658", "32", "D4D0A1A26221E03E4DB81461F47DB1937694833F973A3891CA63270142F5EC67318E2BA7B28339C78F170A21B993677669AA47194AAB894510A9378EF177F9E259087228C73830FF593EE5E4DD4BD4BBE950FA448761BADE6F5093C562B582B8E0D07E0307A63034A4CF69B4692B1039052197DBF88FCD1C77CFE865410593CE8D6DEB41FEF7A102374CC06D28D8BBAAB58B60A5D3D9D238CE3F2D9F3A2CA63E15ADD839638556F4CA8D59B39DABB114D3558083D8EB9C7F97DDF02B7D947F3CB167CB869CC4C547","FF","3B6F29842564BE86AC9DAFCAFA657965D863C63B"));
            _publicKeyList.add(new PublicKey("A000000658", "33", "A8306E9E579AA071AE06DC87B8DC5E1F618B6F37DE4AFBBAB9A37E21738C5E19BC4A130689A11ED10DD6BEDDFDA6318E44AE2AEB5E5C62AFCFBF54717135EE0DC07155619D2074D66DBAA01ADFDA7638A661C8EA31BE6D0530BEBFBA9E4C748873C6575887761FA4E0E2C530F1D81EA3E2F0408B13FDCA97595D695E92B4526A86F033AE95C79872AFF7165CCF7A08FD","FF","1D1D460D338CF436F9A0587E83A85927DDD174E8"));
        }
        return _publicKeyList;
    }

    /**
     * Returns a new HashSet on each call, so callers may change it freely, but iterating it does
     * not follow the insertion order below. Each entry passes six strings: a ten-hex-digit prefix,
     * a suffix of four or six hex digits, and four further values that are identical for every
     * entry here. add is called 19 times; the set keeps entries apart by ApplicationIdentifier's
     * own equality.
     */
    public static Set<ApplicationIdentifier> getAidsSet() {
        Set<ApplicationIdentifier> aidsSet = new HashSet<ApplicationIdentifier>();

        //MasterCard - Global
        aidsSet.add(new ApplicationIdentifier(
                "A000000004", "1010",
                "3033", "3031", "00", "01"
        ));
        aidsSet.add(new ApplicationIdentifier(
                "A000000042", "1010",
                "3033", "3031", "00", "01"
        ));
        aidsSet.add(new ApplicationIdentifier(
                "A000000004", "9999",
                "3033", "3031", "00", "01"
        ));
        aidsSet.add(new ApplicationIdentifier(
                "A000000004", "3060",
                "3033", "3031", "00", "01"
        ));
        aidsSet.add(new ApplicationIdentifier(
                "A000000004", "6000",
                "3033", "3031", "00", "01"
        ));

        // Visa - Global
        aidsSet.add(new ApplicationIdentifier(
                "A000000003", "1010",
                "3033", "3031", "00", "01"
        ));
        // Visa - Global
        aidsSet.add(new ApplicationIdentifier(
                "A000000003", "2010",
                "3033", "3031", "00", "01"
        ));
        // Visa - Global
        aidsSet.add(new ApplicationIdentifier(
                "A000000003", "2020",
                "3033", "3031", "00", "01"
        ));

        // Visa - Global
        aidsSet.add(new ApplicationIdentifier(
                "A000000003", "8010",
                "3033", "3031", "00", "01"
        ));
        aidsSet.add(new ApplicationIdentifier(
                "A000000225", "2306",
                "3033", "3031", "00", "01"
        ));

        aidsSet.add(new ApplicationIdentifier(
                "A000000650", "1010",
                "3033", "3031", "00", "01"
        ));
        aidsSet.add(new ApplicationIdentifier(
                "A000000650", "2010",
                "3033", "3031", "00", "01"
        ));

        aidsSet.add(new ApplicationIdentifier(
                "FF20434654", "0200",
                "3033", "3031", "00", "01"
        ));

        // UnionPay
        aidsSet.add(new ApplicationIdentifier(
                "A000000333", "010101",
                "3033", "3031", "00", "01"
        ));
        // UnionPay
        aidsSet.add(new ApplicationIdentifier(
                "A000000333", "010102",
                "3033", "3031", "00", "01"
        ));
        // UnionPay
        aidsSet.add(new ApplicationIdentifier(
                "A000000333", "010103",
                "3033", "3031", "00", "01"
        ));
        // UnionPay
        aidsSet.add(new ApplicationIdentifier(
                "A000000333", "010106",
                "3033", "3031", "00", "01"
        ));

        // Mir
        aidsSet.add(new ApplicationIdentifier(
                "A000000658", "1010",
                "3033", "3031", "00", "01"
        ));
        // Mir
        aidsSet.add(new ApplicationIdentifier(
                "A000000658", "2010",
                "3033", "3031", "00", "01"
        ));

        return aidsSet;
    }

    /**
     * Returns a fresh ArrayList of 17 Parameters whose order follows the add calls. Several
     * entries, such as PAN, ApplicationEffectiveDate, ApplicationPreferredName and
     * TransactionStatusInformation, have no case in tlvNameToTag and map to null there.
     */
    public static List<Parameter> getAmountDOLList() {
        List<Parameter> tlvNameList = new ArrayList<Parameter>();

        tlvNameList.add(Parameter.AmountAuthorizedNumeric);
        tlvNameList.add(Parameter.ApplicationCryptogram);
        tlvNameList.add(Parameter.ApplicationEffectiveDate);
        tlvNameList.add(Parameter.ApplicationExpirationDate);
        tlvNameList.add(Parameter.ApplicationIdentifier);
        tlvNameList.add(Parameter.ApplicationLabel);
        tlvNameList.add(Parameter.ApplicationPreferredName);
        tlvNameList.add(Parameter.ApplicationPriorityIndicator);
        tlvNameList.add(Parameter.ApplicationTransactionCounter);
        tlvNameList.add(Parameter.CardholderVerificationMethodResult);
        tlvNameList.add(Parameter.CardholderVerificationMethodList);
        tlvNameList.add(Parameter.CryptogramInformationData);
        tlvNameList.add(Parameter.PAN);
        tlvNameList.add(Parameter.PANSequenceNumber);
        tlvNameList.add(Parameter.TransactionStatusInformation);
        tlvNameList.add(Parameter.TerminalVerificationResults);
        tlvNameList.add(Parameter.UnpredictableNumber);

        return tlvNameList;
    }

    /**
     * Returns a fresh list of 38 Parameters, the longest of the three lists. It is the only one
     * that contains OnlinePINBlock and OnlinePINSMID. OnlinePINBlock gets a tag from tlvNameToTag
     * only when includePin is true; otherwise it yields null, as Track2EquivalentData and
     * CVMOUTresult always do.
     */
    public static List<Parameter> getOnlineDOLList() {
        List<Parameter> tlvNameList = new ArrayList<Parameter>();

        tlvNameList.add(Parameter.AmountAuthorizedNumeric);
        tlvNameList.add(Parameter.AmountOtherNumeric);
        tlvNameList.add(Parameter.ApplicationCryptogram);
        tlvNameList.add(Parameter.ApplicationEffectiveDate);
        tlvNameList.add(Parameter.ApplicationExpirationDate);
        tlvNameList.add(Parameter.ApplicationIdentifier);
        tlvNameList.add(Parameter.ApplicationInterchangeProfile);
        tlvNameList.add(Parameter.ApplicationLabel);
        tlvNameList.add(Parameter.ApplicationPreferredName);
        tlvNameList.add(Parameter.ApplicationTransactionCounter);
        tlvNameList.add(Parameter.CardHolderName);
        tlvNameList.add(Parameter.CardRiskManagementDataObjectList1);
        tlvNameList.add(Parameter.CryptogramInformationData);
        tlvNameList.add(Parameter.IssuerApplicationData);
        tlvNameList.add(Parameter.PAN);
        tlvNameList.add(Parameter.PANSequenceNumber);
        tlvNameList.add(Parameter.TerminalCapabilities);
        tlvNameList.add(Parameter.TerminalCountryCode);
        tlvNameList.add(Parameter.TerminalType);
        tlvNameList.add(Parameter.Track2EquivalentData);
        tlvNameList.add(Parameter.TransactionCurrencyCode);
        tlvNameList.add(Parameter.TransactionDate);
        tlvNameList.add(Parameter.TransactionTime);
        tlvNameList.add(Parameter.TransactionStatusInformation);
        tlvNameList.add(Parameter.TransactionType);
        tlvNameList.add(Parameter.TransactionCurrencyExponent);
        tlvNameList.add(Parameter.TerminalVerificationResults);
        tlvNameList.add(Parameter.ApplicationVersionNumber);
        tlvNameList.add(Parameter.CardholderVerificationMethodResult);
        tlvNameList.add(Parameter.CardholderVerificationMethodList);
        tlvNameList.add(Parameter.CVMOUTresult);
        tlvNameList.add(Parameter.POSEntryMode);
        tlvNameList.add(Parameter.OnlinePINBlock);
        tlvNameList.add(Parameter.OnlinePINSMID);
        tlvNameList.add(Parameter.InterfaceDeviceSerialNumber);
        tlvNameList.add(Parameter.UnpredictableNumber);
        tlvNameList.add(Parameter.DedicatedFileName);
        tlvNameList.add(Parameter.TransactionSequenceCounter);

        return tlvNameList;
    }

    /**
     * Returns a fresh list of 30 Parameters. Compared with getOnlineDOLList it leaves out, among
     * others, TransactionTime, both PIN entries, CardholderVerificationMethodList,
     * ApplicationVersionNumber and TransactionCurrencyExponent, and it lists the shared entries in
     * a different order.
     */
    public static List<Parameter> getResponseDOLList() {
        List<Parameter> tlvNameList = new ArrayList<Parameter>();

        tlvNameList.add(Parameter.AmountAuthorizedNumeric);
        tlvNameList.add(Parameter.AmountOtherNumeric);
        tlvNameList.add(Parameter.ApplicationCryptogram);
        tlvNameList.add(Parameter.ApplicationEffectiveDate);
        tlvNameList.add(Parameter.ApplicationExpirationDate);
        tlvNameList.add(Parameter.ApplicationIdentifier);
        tlvNameList.add(Parameter.ApplicationInterchangeProfile);
        tlvNameList.add(Parameter.ApplicationLabel);
        tlvNameList.add(Parameter.ApplicationPreferredName);
        tlvNameList.add(Parameter.ApplicationTransactionCounter);
        tlvNameList.add(Parameter.CardHolderName);
        tlvNameList.add(Parameter.CardholderVerificationMethodResult);
        tlvNameList.add(Parameter.CryptogramInformationData);
        tlvNameList.add(Parameter.CVMOUTresult);
        tlvNameList.add(Parameter.DedicatedFileName);
        tlvNameList.add(Parameter.InterfaceDeviceSerialNumber);
        tlvNameList.add(Parameter.IssuerApplicationData);
        tlvNameList.add(Parameter.PAN);
        tlvNameList.add(Parameter.PANSequenceNumber);
        tlvNameList.add(Parameter.TerminalCapabilities);
        tlvNameList.add(Parameter.TerminalCountryCode);
        tlvNameList.add(Parameter.TerminalType);
        tlvNameList.add(Parameter.Track2EquivalentData);
        tlvNameList.add(Parameter.TransactionCurrencyCode);
        tlvNameList.add(Parameter.TransactionDate);
        tlvNameList.add(Parameter.TransactionSequenceCounter);
        tlvNameList.add(Parameter.TransactionStatusInformation);
        tlvNameList.add(Parameter.TransactionType);
        tlvNameList.add(Parameter.TerminalVerificationResults);
        tlvNameList.add(Parameter.UnpredictableNumber);


        return tlvNameList;
    }

    /**
     * Renders a parameter map as text for logging: an opening brace, then one line per key as
     * "Name: value", then the closing brace on its own line. The value of PackedEncryptedTrack is
     * replaced by "..." so it does not appear in the text; every other value is shown through its
     * toString. An empty map gives a brace, a newline and a brace, and a null map throws
     * NullPointerException on keySet.
     */
    public static String parametersMapToString(Map<Parameter, Object> parameters) {
        StringBuilder builder = new StringBuilder();
        // Lines come out in whatever order the map's keySet iterates, so output order depends on
        // the map implementation the caller passes.
        Iterator<Parameter> iterator = parameters.keySet().iterator();
        Parameter parameter = null;
        builder.append("{");
        while (iterator.hasNext()) {
            // The newline is written before each entry rather than after it, so the closing line
            // added after the loop follows the last entry with no blank line between them.
            builder.append("\n");
            parameter = iterator.next();

            Object object = null;
            // A null key must be caught before the switch, because switching on a null enum throws
            // NullPointerException; such a key prints as "Null" with no value.
            if (parameter != null) {
                switch (parameter) {
                    // Only this key is masked; every other key, EncryptedTrack included, falls to
                    // the default branch and prints its value.
                    case PackedEncryptedTrack:
                        // Encrypted track data is not printed
                        object = "...";
                        break;
                    default:
                        object = parameters.get(parameter);
                        break;
                }
            }
            // A key whose value is missing or null prints as "Name: Null". Example: a map holding
            // KSN mapped to "ABC" and a null key produces the lines "KSN: ABC" and "Null".
            builder.append(parameter == null ? "Null" : parameter.toString() + ": " + (object != null ? object.toString() : "Null"));
        }
        builder.append("\n}");
        return builder.toString();
    }
}
