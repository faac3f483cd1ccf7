package com.renlalia.message;

import java.util.concurrent.atomic.AtomicInteger;

// A new id for each notification shown, so that one does not replace another.
public class NotificationID {

	private static final AtomicInteger lastID = new AtomicInteger(0);

	public static int getID() {
		return lastID.incrementAndGet();
	}
}
