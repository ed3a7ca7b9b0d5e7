/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package net.zalranor.mahoor;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "net.zalranor.mahoor.permission.C2D_MESSAGE";
    }
}
