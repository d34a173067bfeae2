/*
 * Subclasses the barcode scanner's CaptureActivity without adding any behaviour.
 */
package com.brideria.ewklf

import com.journeyapps.barcodescanner.CaptureActivity

class PortraitCaptureActivity : CaptureActivity()
