// Stand-in for the Firebase Realtime Database client's Transaction.
package com.google.firebase.database;

public class Transaction {

    public interface Handler {

        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    /**
     * Holds the data to write, or null when the transaction was aborted.
     */
    public static class Result {

        final MutableData data;

        private Result(MutableData data) {
            this.data = data;
        }

        public boolean isSuccess() {
            return data != null;
        }
    }

    public static Result success(MutableData resultData) {
        return new Result(resultData);
    }

    public static Result abort() {
        return new Result(null);
    }
}
