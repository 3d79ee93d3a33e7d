/*
 * Synchronisation reply with an error part, holding code, message and per-item action details, and
 * a result part listing documents to remove and to add with their page numbers.
 */
package ru.ixleno.eRSL.models;

public class SynchResult {
    public error error;
    public result result;

    public class error {
        public String code;
        public String message;
        public errorData[] data;

        public class errorData {
            public String action;
            public String docStorageId;
            public int pageNumber;
        }
    }

    public class result {
        public docData[] documentsToRemove;
        public docData[] documentsToAdd;
    }

    public class docData {
        public String docStorageId;
        public int[] pageNumbers;
    }
}
