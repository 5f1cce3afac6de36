/*
 * Runs an AdFilter from the command line: system properties give the URL, the source JSON and two
 * flags, and the run prints the listener's single answer.
 */
package com.alvilin.plugincenter.example;

import com.alvilin.plugincenter.filter.impl.AdFilter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The player's part: mvn -q test -Dtest=AdFilterExample -Durl=URL -Dsource='JSON'
 * [-Dcarousel=true] [-Dlive_program=true]. Prints "URL -> true|false" when the listener answers.
 */
@RunWith(RobolectricTestRunner.class)
public class AdFilterExample {

    @Test
    public void run() throws Exception {
        String url = System.getProperty("url");
        String source = System.getProperty("source");
        CountDownLatch answered = new CountDownLatch(1);

        AdFilter filter = new AdFilter(RuntimeEnvironment.getApplication());
        if (source != null) {
            filter.setJsonExtra("source", new JSONObject(source));
        }
        // Boolean.getBoolean reads the named system property, so an absent flag is false.
        filter.setBooleanExtra("carousel", Boolean.getBoolean("carousel"));
        filter.setBooleanExtra("live_program", Boolean.getBoolean("live_program"));
        filter.setOnFilterListener((checked, result) -> {
            System.out.println(checked + " -> " + result);
            answered.countDown();
        });
        filter.checkUrl(url);

        // The answer can arrive on another thread, so the run blocks on the latch for at most 30
        // seconds; without it the run could end before anything is printed.
        if (!answered.await(30, TimeUnit.SECONDS)) {
            System.out.println(url + ": no answer within 30 s");
        }
    }
}
