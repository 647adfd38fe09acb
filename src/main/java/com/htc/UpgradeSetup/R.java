package com.htc.UpgradeSetup;

public final class R
{
    public static final class string
    {
        public static final int ap_version_id = 2130903040;
        public static final int htc_private_app = 2130903041;
    }

    public static final class attr
    {
    }

    public static final class array
    {
        public static final int activity_list = 2130837504;
    }
}
