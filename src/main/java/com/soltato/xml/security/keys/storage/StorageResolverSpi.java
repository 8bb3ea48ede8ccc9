/*
 * Abstract base whose only duty is to return an untyped Iterator; subclasses decide what it
 * yields.
 */
package com.soltato.xml.security.keys.storage;

import java.util.Iterator;

public abstract class StorageResolverSpi {
    public abstract Iterator getIterator();
}
