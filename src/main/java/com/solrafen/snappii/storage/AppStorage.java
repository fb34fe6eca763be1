package com.solrafen.snappii.storage;

/**
 * The folders the app keeps its files in.
 */
public interface AppStorage {

    StorageDir root();

    StorageDir codes();

    StorageDir thumbnails();

    StorageDir reports();

    StorageDir pictures();

    StorageDir photos();

    StorageDir downloads();

    StorageDir media();
}
