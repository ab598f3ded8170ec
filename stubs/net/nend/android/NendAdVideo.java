// Stand-in for the nend SDK: a video ad, as its listener is told of it.
package net.nend.android;

public class NendAdVideo {
}
