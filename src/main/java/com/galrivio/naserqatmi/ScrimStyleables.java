package com.galrivio.naserqatmi;

/**
 * Holds the styleable that AspectRatioImageView reads by index.
 */
final class ScrimStyleables
{
    static final class styleable
    {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
