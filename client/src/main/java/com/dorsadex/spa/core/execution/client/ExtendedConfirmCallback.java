package com.dorsadex.spa.core.execution.client;

interface ExtendedConfirmCallback {

  /**
   * Receives the outcome of a publish as one Status value.
   */
  void onConfirm(Status status);

  enum Status {
    ACK, // confirm means success
    NACK, // confirm means failure
    RETURN,
    TIMEOUT
  }
}
