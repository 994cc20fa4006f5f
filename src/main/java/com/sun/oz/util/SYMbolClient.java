/*
 * Static wrappers that give a SYMbol RPC call a procedure timeout and one retry after a connection
 * failure. Each method sets the timeout on the shared SYMbolAPIClientV1, makes the call, and if
 * that raises an RPCError it reconnects the CSMArray and repeats the same call once.
 * getObjectGraph and getSAData only reconnect before the retry. Every other method also calls
 * updater.authorize with the array's password between the reconnect and the retry. An exception
 * from the retry, from the reconnect or from the authorize goes to the caller, so there is never a
 * third attempt.
 */
package com.sun.oz.util;

import com.sun.oz.devices.CSMArray;
import com.sun.oz.devices.CSMArrayConnectionException;
import com.sun.oz.devices.CSMArrayDisconnectException;
import com.sun.oz.updaters.CSMUpdater;

import devmgr.versioned.jrpc.RPCError;
import devmgr.versioned.symbol.DriveFirmwareChunkDescriptor;
import devmgr.versioned.symbol.DriveFirmwareDownload;
import devmgr.versioned.symbol.DriveFirmwareStatus;
import devmgr.versioned.symbol.ESMFirmwareUpdateDescriptor;
import devmgr.versioned.symbol.FirmwareUpdateDescriptor;
import devmgr.versioned.symbol.ObjectBundle;
import devmgr.versioned.symbol.ProcedureTimeout;
import devmgr.versioned.symbol.ReturnCode;
import devmgr.versioned.symbol.SAData;
import devmgr.versioned.symbol.SYMbolAPIClientV1;

import java.io.IOException;

/**
 * Wrappers around SYMbol calls. Each call sets the procedure timeout and,
 * on an RPCError, reconnects to the array and retries once.
 */
public class SYMbolClient {

  /**
   * getObjectGraph.
   *
   * @param array CSMArray
   * @param symbol SYMbolAPIClientV1
   * @return ObjectBundle
   * @throws RPCError
   * @throws IOException
   */
  public static ObjectBundle getObjectGraph(CSMArray array, SYMbolAPIClientV1 symbol) throws
      RPCError, IOException, CSMArrayConnectionException,
      CSMArrayDisconnectException {
    // The timeout is set once, before the first attempt. The catch branch does not set it again,
    // so the retry runs under the same timeout value.
    symbol.setTimeout(new ProcedureTimeout().getProcTimeout(40));
    try {
      // Only RPCError leads to a retry. IOException and the two CSMArray exceptions pass straight
      // to the caller.
      return symbol.getObjectGraph();
    }
    catch (RPCError re) {
      // The first RPCError is dropped here. If the retry fails too, the caller sees only the
      // second error.
      array.reconnect();
      // This retry runs on the reconnected array without a call to updater.authorize, unlike the
      // firmware wrappers below.
      return symbol.getObjectGraph();
    }
  }

  /**
   * sadata.
   *
   * @param array CSMArray
   * @param symbol SYMbolAPIClientV1
   * @return SAData
   * @throws RPCError
   * @throws IOException
   */
  public static SAData getSAData(CSMArray array, SYMbolAPIClientV1 symbol) throws
      RPCError, IOException, CSMArrayConnectionException,
      CSMArrayDisconnectException {
    // The timeout comes from a different argument to getProcTimeout than the one in
    // getObjectGraph. Apart from that, the method follows the same reconnect-and-retry-once
    // pattern.
    symbol.setTimeout(new ProcedureTimeout().getProcTimeout(43));
    try {
      return symbol.getSAData();
    }
    catch (RPCError re) {
      array.reconnect();
      return symbol.getSAData();
    }
  }

  /**
   * startDriveFirmwareDownload.
   *
   * @param symbol SYMbolAPIClientV1
   * @return DriveFirmwareStatus
   * @throws RPCError
   * @throws IOException
   */
  public static DriveFirmwareStatus startDriveFirmwareDownload(CSMArray array,
      SYMbolAPIClientV1 symbol, DriveFirmwareDownload driveFirmwareDownload,
      CSMUpdater updater) throws RPCError, IOException,
      CSMArrayConnectionException, CSMArrayDisconnectException {
    // The same timeout applies to both attempts of the download start.
    symbol.setTimeout(new ProcedureTimeout().getProcTimeout(146));
    try {
      return symbol.startDriveFirmwareDownload(driveFirmwareDownload);
    }
    catch (RPCError re) {
      // Reconnect has to finish before authorize runs. If reconnect throws a CSMArray exception,
      // authorize and the retry are both skipped.
      array.reconnect();
      // The password is read from the array at retry time, so it is whatever the array holds after
      // the reconnect.
      updater.authorize(symbol, array.getPassword());
      // The same driveFirmwareDownload object is passed again unchanged.
      return symbol.startDriveFirmwareDownload(driveFirmwareDownload);
    }
  }

  /**
   * updateDriveFirmware.
   *
   * @param symbol SYMbolAPIClientV1
   * @return ReturnCode
   * @throws RPCError
   * @throws IOException
   */
  public static ReturnCode updateDriveFirmware(CSMArray array,
      SYMbolAPIClientV1 symbol, CSMUpdater updater) throws RPCError, IOException,
      CSMArrayConnectionException, CSMArrayDisconnectException {
    // Like the other firmware wrappers, this one sets its own timeout value from getProcTimeout
    // before calling.
    symbol.setTimeout(new ProcedureTimeout().getProcTimeout(148));
    try {
      return symbol.updateDriveFirmware();
    }
    catch (RPCError re) {
      // Reconnect, then authorize, then retry. This order is the same in every firmware wrapper.
      array.reconnect();
      updater.authorize(symbol, array.getPassword());
      return symbol.updateDriveFirmware();
    }
  }

  /**
   * sendDriveFirmware.
   *
   * @param symbol SYMbolAPIClientV1
   * @param df DriveFirmwareChunkDescriptor
   * @return ReturnCode
   * @throws RPCError
   * @throws IOException
   */
  public static ReturnCode sendDriveFirmware(CSMArray array,
      SYMbolAPIClientV1 symbol,
      DriveFirmwareChunkDescriptor df, CSMUpdater updater) throws RPCError,
      IOException, CSMArrayConnectionException,
      CSMArrayDisconnectException {
    symbol.setTimeout(new ProcedureTimeout().getProcTimeout(147));
    try {
      // A failed chunk transfer is retried by passing the same df descriptor again. The whole
      // chunk is sent once more, not the rest of a partial send.
      return symbol.sendDriveFirmware(df);
    }
    catch (RPCError re) {
      // The reconnect and re-authorize happen separately for each chunk that fails, not once per
      // download.
      array.reconnect();
      updater.authorize(symbol, array.getPassword());
      return symbol.sendDriveFirmware(df);
    }
  }

  /**
   * getDriveFirmwareDownloadProgress.
   *
   * @param symbol SYMbolAPIClientV1
   * @return DriveFirmwareStatus
   * @throws RPCError
   * @throws IOException
   */
  public static DriveFirmwareStatus getDriveFirmwareDownloadProgress(CSMArray array,
      SYMbolAPIClientV1 symbol,
      CSMUpdater updater) throws RPCError, IOException,
      CSMArrayConnectionException, CSMArrayDisconnectException {
    // The progress query gets its own timeout value, set here before the first attempt.
    symbol.setTimeout(new ProcedureTimeout().getProcTimeout(150));
    try {
      return symbol.getDriveFirmwareDownloadProgress();
    }
    catch (RPCError re) {
      // A progress poll that fails is retried only once. Any polling loop belongs to the caller.
      array.reconnect();
      updater.authorize(symbol, array.getPassword());
      return symbol.getDriveFirmwareDownloadProgress();
    }
  }

  /**
   * loadControllerFirmware.
   *
   * @param symbol SYMbolAPIClientV1
   * @param updateDescriptor FirmwareUpdateDescriptor
   * @return ReturnCode
   * @throws RPCError
   * @throws IOException
   */
  public static ReturnCode loadControllerFirmware(CSMArray array,
      SYMbolAPIClientV1 symbol,
      FirmwareUpdateDescriptor updateDescriptor, CSMUpdater updater) throws
      RPCError, IOException, CSMArrayConnectionException,
      CSMArrayDisconnectException {
    // The timeout for the controller firmware load is set before the first attempt.
    symbol.setTimeout(new ProcedureTimeout().getProcTimeout(14));
    try {
      return symbol.loadControllerFirmware(updateDescriptor);
    }
    catch (RPCError re) {
      // The retry passes the same updateDescriptor object again.
      array.reconnect();
      updater.authorize(symbol, array.getPassword());
      return symbol.loadControllerFirmware(updateDescriptor);
    }
  }

  /**
   * activateStagedControllerFirmware.
   *
   * @param symbol SYMbolAPIClientV1
   * @return ReturnCode
   * @throws RPCError
   * @throws IOException
   */
  public static ReturnCode activateStagedControllerFirmware(CSMArray array,
      SYMbolAPIClientV1 symbol,
      CSMUpdater updater) throws RPCError, IOException,
      CSMArrayConnectionException, CSMArrayDisconnectException {
    // This call has no argument, so the retry repeats exactly the same request.
    symbol.setTimeout(new ProcedureTimeout().getProcTimeout(135));
    try {
      return symbol.activateStagedControllerFirmware();
    }
    catch (RPCError re) {
      // Reconnect and authorize run in that order before the single retry.
      array.reconnect();
      updater.authorize(symbol, array.getPassword());
      return symbol.activateStagedControllerFirmware();
    }
  }

  /**
   * loadControllerNVSRAM.
   *
   * @param symbol SYMbolAPIClientV1
   * @param updateDescriptor FirmwareUpdateDescriptor
   * @return ReturnCode
   * @throws RPCError
   * @throws IOException
   */
  public static ReturnCode loadControllerNVSRAM(CSMArray array,
      SYMbolAPIClientV1 symbol,
      FirmwareUpdateDescriptor updateDescriptor, CSMUpdater updater) throws
      RPCError, IOException, CSMArrayConnectionException,
      CSMArrayDisconnectException {
    // This is the only wrapper that scales the value from getProcTimeout. If getProcTimeout(15)
    // returned 60, setTimeout would receive 120.
    symbol.setTimeout(2*new ProcedureTimeout().getProcTimeout(15));
    try {
      return symbol.loadControllerNVSRAM(updateDescriptor);
    }
    catch (RPCError re) {
      // The doubled timeout stays in effect for the retry, because it is not set again.
      array.reconnect();
      updater.authorize(symbol, array.getPassword());
      return symbol.loadControllerNVSRAM(updateDescriptor);
    }
  }

  /**
   * loadESMFirmware.
   *
   * @param symbol SYMbolAPIClientV1
   * @param updateDescriptor ESMFirmwareUpdateDescriptor
   * @return ReturnCode
   * @throws RPCError
   * @throws IOException
   */
  public static ReturnCode loadESMFirmware(CSMArray array,
      SYMbolAPIClientV1 symbol,
      ESMFirmwareUpdateDescriptor updateDescriptor, CSMUpdater updater) throws
      RPCError, IOException, CSMArrayConnectionException,
      CSMArrayDisconnectException {
    // The ESM firmware load gets its own timeout value, set before the first attempt.
    symbol.setTimeout(new ProcedureTimeout().getProcTimeout(86));
    try {
      return symbol.loadESMFirmware(updateDescriptor);
    }
    catch (RPCError re) {
      // This is the same reconnect, authorize and retry-once sequence, with the same
      // updateDescriptor passed again.
      array.reconnect();
      updater.authorize(symbol, array.getPassword());
      return symbol.loadESMFirmware(updateDescriptor);
    }
  }

}
