/*
 * Checks the job model's parsing and formatting under Robolectric, with native graphics so that
 * Bitmap encoding and decoding really run. It covers appointment windows and whether an
 * appointment falls before, on or after today, customer address, name and phone formatting, how
 * jobs are ordered, and the photo files a job writes and reloads. Each job is built from a small
 * JSON string through Jobs.Job.fromGson, and each date is taken relative to the current day, so
 * the tests never depend on fixed calendar dates.
 */
package com.brimerex.installs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brimerex.installs.models.Jobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules of the job model that the screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModelRulesTest {

    /**
     * Gives today shifted by offset days as MM-dd-yyyy, so -1 is yesterday and 1 is tomorrow; the
     * fixed locale keeps the output the same whatever the default locale is.
     */
    static String day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, offset);
        return new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH).format(calendar.getTime());
    }

    /**
     * The customer text goes into the JSON unquoted, so it must itself be JSON object text such as
     * "{}", while the number is wrapped in quotes.
     */
    static Jobs.Job job(String number, String customer) {
        return Jobs.Job.fromGson("{\"job_number\":\"" + number + "\",\"customer\":" + customer + "}");
    }

    @Test
    public void appointmentParsesItsWindowAndTellsItsDay() {
        // The window starts with the date and carries seconds, and the formatted window keeps only
        // the times without seconds, so "8:00:00 AM - 12:30:00 PM" becomes "8:00 AM - 12:30 PM".
        Jobs.Job.Appointment today = new Jobs.Job.Appointment(day(0), day(0) + " 8:00:00 AM - 12:30:00 PM", "");
        assertEquals("8:00 AM - 12:30 PM", today.getFormattedWindow());
        assertTrue(today.isToday());
        assertFalse(today.isPastDue());
        assertFalse(today.isTomorrowOrFuture());

        // The window and third argument are empty here, so only the date can decide whether the
        // appointment is past due, today or in the future.
        Jobs.Job.Appointment yesterday = new Jobs.Job.Appointment(day(-1), "", "");
        assertTrue(yesterday.isPastDue());
        assertFalse(yesterday.isToday());

        Jobs.Job.Appointment tomorrow = new Jobs.Job.Appointment(day(1), "", "");
        assertTrue(tomorrow.isTomorrowOrFuture());
        assertFalse(tomorrow.isPastDue());
    }

    @Test
    public void customerAddressAndPhonesAreFormatted() {
        // The street and city arrive in capitals, the names in lower case and the state as a full
        // name. Of the three phones, only the ten-digit one is formatted; the six-digit one and
        // the one with no number both give "Not Provided".
        Jobs.Job.Customer customer = job("1", "{\"first_name\":\"maria\",\"last_name\":\"lopez\",\"address1\":\"1420 BIRCHWOOD AVE\","
                + "\"address2\":\"\",\"city\":\"EVANSTON\",\"state\":\"illinois\",\"zip\":\"60201\",\"phone_numbers\":["
                + "{\"phone_number\":\"3125550142\"},{\"phone_number\":\"555014\"},{}]}").getCustomer();
        assertEquals("1420 Birchwood Ave,\nEvanston, IL 60201", customer.getFormattedAddress());
        assertEquals("Maria Lopez", customer.getFormattedName());
        assertEquals("(312) 555-0142", customer.getPhone_numbers()[0].getFormattedPhone());
        assertEquals("Not Provided", customer.getPhone_numbers()[1].getFormattedPhone());
        assertEquals("Not Provided", customer.getPhone_numbers()[2].getFormattedPhone());

        Jobs.Job.Customer withSuite = job("2", "{\"address1\":\"9 Oak St\",\"address2\":\"apt 4\",\"city\":\"madison\","
                + "\"state\":\"Wisconsin\",\"zip\":\"53703\"}").getCustomer();
        // A non-empty second address line gets a line of its own between the street and the city.
        assertEquals("9 Oak St,\nApt 4,\nMadison, WI 53703", withSuite.getFormattedAddress());
    }

    @Test
    public void jobsSortByTheirNumber() {
        // Plain string order would give "1002", "1010", "999", so "999" coming first shows that
        // jobs are ordered by the numeric value of their number.
        List<Jobs.Job> jobs = new ArrayList<>(Arrays.asList(job("1010", "{}"), job("999", "{}"), job("1002", "{}")));
        Collections.sort(jobs);
        assertEquals("999", jobs.get(0).getJob_number());
        assertEquals("1002", jobs.get(1).getJob_number());
        assertEquals("1010", jobs.get(2).getJob_number());
    }

    @Test
    public void photosAreScaledToTheirLongSideOf1200AndTurned() throws Exception {
        // The long side is scaled from 3000 to 1200, a factor of 0.4, which takes the short side
        // from 2000 to 800.
        Bitmap photo = Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Jobs.Job job = job("1001", "{}");

        File upright = job.createImageFile(jpeg.toByteArray(), 0);
        // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels are
        // decoded.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(upright.getAbsolutePath(), bounds);
        assertEquals(1200, bounds.outWidth);
        assertEquals(800, bounds.outHeight);

        // A 90-degree turn swaps the sides, giving 800 by 1200; the same options object is reused,
        // and its sizes are overwritten by this decode.
        File turned = job.createImageFile(jpeg.toByteArray(), 90);
        BitmapFactory.decodeFile(turned.getAbsolutePath(), bounds);
        assertEquals(800, bounds.outWidth);
        assertEquals(1200, bounds.outHeight);
        assertEquals(Arrays.asList(upright, turned), job.getPhotos());

        File form = job.createformImageFile(jpeg.toByteArray(), 0);
        // A fresh job with the same number shows that the files are found again on disk rather
        // than kept in the first object's memory.
        Jobs.Job reloaded = job("1001", "{}");
        assertEquals(2, reloaded.loadPhotosFromDirectory(upright.getParentFile()));
        // The photos are compared as sets because File.listFiles gives no guaranteed order; the
        // count of 2 shows that the form image is not loaded as a photo.
        assertEquals(new HashSet<>(Arrays.asList(upright, turned)), new HashSet<>(reloaded.getPhotos()));
        assertEquals(1, reloaded.loadformPhotosFromDirectory(form.getParentFile()));
        assertEquals(Arrays.asList(form), reloaded.getFormPhotos());
    }
}
