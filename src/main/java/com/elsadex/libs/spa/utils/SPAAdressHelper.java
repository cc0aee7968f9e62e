/*
 * Reads an email, a given and family name, a phone number and a postal address from the Android
 * contacts provider into an FFUserInfo. It does so either for one contact id or for the device
 * owner's profile. getContactInfo runs four separate queries, one per data kind, each filtered by
 * the contact id. getProfileInfo runs one query over the profile's data rows and sorts each row by
 * its MIME type. A value with no matching row stays an empty string, but a matching row whose
 * column is null yields null. In both methods the city goes into the second address line and the
 * region into the value passed as country.
 */
package com.elsadex.libs.spa.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.elsadex.libs.spa.models.FFUserInfo;

import java.util.HashSet;

public class SPAAdressHelper {

    /**
     * Column list for the profile query together with the position of each column in it.
     * getProfileInfo reads columns by position, so every index constant must stay in step with the
     * order of PROJECTION. Which kind a row holds is given by its MIME type column, and each data
     * column is read only for its own kind.
     */
    public interface ProfileQueryHelper {
        final static String[] PROJECTION = {
                ContactsContract.CommonDataKinds.Email.DATA1,                   // 0
                ContactsContract.CommonDataKinds.Email.IS_PRIMARY,              // 1
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,    // 2
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,     // 3
                ContactsContract.CommonDataKinds.Phone.NUMBER,                  // 4
                ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,              // 5
                ContactsContract.CommonDataKinds.StructuredPostal.STREET,       // 6
                ContactsContract.CommonDataKinds.StructuredPostal.CITY,         // 7
                ContactsContract.CommonDataKinds.StructuredPostal.REGION,       // 8
                ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,     // 9
                ContactsContract.Contacts.Data.MIMETYPE                         // 10
        };

        /**
         * Interface fields are implicitly public, static and final, so these act as constants.
         */
        int EMAIL = 0;
        int IS_PRIMARY_EMAIL = 1;
        int FAMILY_NAME = 2;
        int GIVEN_NAME = 3;
        int PHONE_NUMBER = 4;
        int IS_PRIMARY_PHONE_NUMBER = 5;
        int STREET = 6;
        int CITY = 7;
        int REGION = 8;
        int POSTCODE = 9;
        int MIME_TYPE = 10;
    }


    /**
     * The id is bound as a selection argument in each query. The first three queries give no sort
     * order, so which row counts as "first" for email, phone and address is whatever order the
     * provider returns.
     */
    public static FFUserInfo getContactInfo(String id, Context context) {
        // These empty strings are what FFUserInfo receives for any kind whose query returns a null
        // cursor or no rows.
        String userEmail = "", userAddressLineOne = "", userAddressLineTwo = "", userPostalCode = "", userCountry = "", userPhone = "", givenName = "", familyName = "";

        ContentResolver cr = context.getContentResolver();
        String where = ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ?";
        String[] whereParameters = new String[]{id};
        // A null projection returns all columns, which is why each value is located by name with
        // getColumnIndex.
        Cursor addrCur = cr.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null, where, whereParameters, null);

        // Retrieve user address info
        if (addrCur != null) {

            if (addrCur.moveToFirst()) {

                // Retrieve user city address info
                int tempIDX = addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY);
                // The city is stored as the second address line. The region goes into userCountry,
                // which is passed to FFUserInfo in its country position.
                userAddressLineTwo = addrCur.getString(tempIDX);

                // Retrieve user state address info
                tempIDX = addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION);
                userCountry = addrCur.getString(tempIDX);

                // Retrieve user street address info
                tempIDX = addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET);
                userAddressLineOne = addrCur.getString(tempIDX);

                // Retrieve user zipcode address info
                tempIDX = addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE);
                userPostalCode = addrCur.getString(tempIDX);

            }

            // Closed whether or not a row was found; only the first address row is ever read.
            addrCur.close();

        }

        Cursor numCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);

        // Retrieve user phone number info
        if (numCur != null) {

            if (numCur.moveToFirst()) {

                // Retrieve the phone number info
                int numIdx = numCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                userPhone = numCur.getString(numIdx);

            }

            numCur.close();
        }

        Cursor emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);

        // Retrieve user email info
        if (emailCur != null) {
            if (emailCur.moveToFirst()) {
                // Retrieve email address info
                int emailIdx = emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1);
                userEmail = emailCur.getString(emailIdx);
            }

            emailCur.close();
        }

        // Get user's name data
        String selection = ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + " = ?" + " AND " + ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + " = ?";
        String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, id};
        // Rows are sorted by given name, and the loop overwrites both names on every row, so the
        // last row wins. For example, with name rows given as "Ann" and then "Bob", Bob's given
        // and family names are returned.
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, selection, selectionArgs, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
        if (cursor != null) {
            while (cursor.moveToNext()) {

                givenName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                familyName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
            }

            cursor.close();
        }


        return new FFUserInfo(userEmail, userAddressLineOne, userAddressLineTwo, userCountry, userPostalCode, userPhone, givenName, familyName);
    }

    /**
     * Reads the profile's data rows for four MIME types in a single query, then fills each kind
     * from its first row.
     */
    public static FFUserInfo getProfileInfo(Context context) {

        String userEmail = "", userAddressLineOne = "", userAddressLineTwo = "", userPostalCode = "", userCountry = "", userPhone = "", givenName = "", familyName = "";

        Cursor profileCursor = context.getContentResolver().query(
                Uri.withAppendedPath(
                        ContactsContract.Profile.CONTENT_URI,
                        ContactsContract.Contacts.Data.CONTENT_DIRECTORY),
                SPAAdressHelper.ProfileQueryHelper.PROJECTION,

                ContactsContract.Data.MIMETYPE + "=? OR " +
                        ContactsContract.Data.MIMETYPE + "=? OR " +
                        ContactsContract.Data.MIMETYPE + "=? OR " +
                        ContactsContract.Data.MIMETYPE + "=?",

                new String[]{
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,

                },

                ContactsContract.Contacts.Data.IS_PRIMARY + " DESC");

        if (profileCursor != null) {
            // Rows arrive primary-first, so only the first row of each kind is kept.
            HashSet<String> kindsRead = new HashSet<>();
            while (profileCursor.moveToNext()) {
                // Read by position through the MIME_TYPE index, which points at the last entry of
                // PROJECTION.
                String type = profileCursor.getString(SPAAdressHelper.ProfileQueryHelper.MIME_TYPE);
                // For example, rows arriving as primary email, phone, then a second email give the
                // first email, and the second email is skipped because add returns false.
                if (!kindsRead.add(type))
                    continue;
                if (type.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                    userEmail = profileCursor.getString(SPAAdressHelper.ProfileQueryHelper.EMAIL);
                } else if (type.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                    givenName = profileCursor.getString(SPAAdressHelper.ProfileQueryHelper.GIVEN_NAME);
                    familyName = profileCursor.getString(SPAAdressHelper.ProfileQueryHelper.FAMILY_NAME);
                } else if (type.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {
                    // Same mapping as getContactInfo: street into line one, city into line two,
                    // region into the country position.
                    userAddressLineOne = profileCursor.getString(SPAAdressHelper.ProfileQueryHelper.STREET);
                    userAddressLineTwo = profileCursor.getString(SPAAdressHelper.ProfileQueryHelper.CITY);
                    userCountry = profileCursor.getString(SPAAdressHelper.ProfileQueryHelper.REGION);
                    userPostalCode = profileCursor.getString(SPAAdressHelper.ProfileQueryHelper.POSTCODE);
                } else if (type.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                    userPhone = profileCursor.getString(SPAAdressHelper.ProfileQueryHelper.PHONE_NUMBER);
                }
            }

            profileCursor.close();
        }


        // Same argument order as getContactInfo, so both methods fill FFUserInfo the same way.
        return new FFUserInfo(userEmail, userAddressLineOne, userAddressLineTwo, userCountry, userPostalCode, userPhone, givenName, familyName);


    }
}
