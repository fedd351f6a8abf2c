package com.torvetix.utils;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * This class provides common formatters. Every call returns a new instance.
 * 
 */
public class Formats
{

    /**
     * Returns the german date format which looks like the following: dd.MM.yyyy
     * 
     * @return
     */
    public final static DateFormat getGermanDateFormat()
    {
        // A new SimpleDateFormat is built on every call because instances are not thread-safe and
        // must not be shared.
        return new SimpleDateFormat("dd.MM.yyyy");
    }

    /**
     * Returns the American date format which looks like the following: yy-MM-dd
     * 
     * @return
     */
    public final static DateFormat getAmericanDateFormat()
    {
        // The year has only two digits here.
        return new SimpleDateFormat("yy-MM-dd");
    }

    /**
     * Returns the default currency format for the current locale
     * 
     * @see {@link java.util.Locale#getDefault()}
     * @see {@link java.text.NumberFormat#getCurrencyInstance(Locale)}
     * @return
     */
    public final static NumberFormat getDefaultCurrencyFormat()
    {
        // The default locale is read on each call, so a later Locale.setDefault changes only
        // formats created after it.
        return NumberFormat.getCurrencyInstance(Locale.getDefault());
    }

}
