package com.galrivio.naserqatmi;

/**
 * Holds the styleable shared by the ScrimInsets layouts.
 */
final class AppResources
{
    static final class ScrimStyleables
    {
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
