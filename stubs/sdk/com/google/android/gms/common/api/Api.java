// Stand-in for Google Play services' Api: names a service (Games, Plus) a client is built with.
package com.google.android.gms.common.api;

public final class Api {
}
