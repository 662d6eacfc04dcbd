/*
 * Reads shipping-label photos with ML Kit: an optional barcode pass, then text recognition,
 * turning the recognized lines into address entities, a delivery-service guess, tracking numbers,
 * or order and delivery-note numbers, all kept in the engine's fields. extractInformationFromImage
 * runs each ML Kit step on the caller's thread and blocks on a lock condition until a listener
 * calls openResource, so the steps run strictly one after another. Text results pass from
 * processTextRecognitionResult through extractEntities, removeUnusedLines and filterEntities to
 * checkSenderAndRecipient, which appends entries and tags sender or recipient. If a sender or
 * recipient is still missing, fixed preview-space areas for the detected service are cropped and
 * scanned again. Results build up until clearExtraction runs, and the regex patterns live in the
 * companion object, so setPattern changes them for every instance.
 */
package de.telvedex.ocrlibrary

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.util.Log
import android.util.SparseArray

import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text as MlKitText
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizerOptions

import de.telvedex.ocrlibrary.data.Entities
import de.telvedex.ocrlibrary.data.ExtractedBarcode
import de.telvedex.ocrlibrary.data.ExtractedInformation
import de.telvedex.ocrlibrary.data.OcrPattern
import de.telvedex.ocrlibrary.data.StringLabel
import de.telvedex.ocrlibrary.data.Text
import de.telvedex.ocrlibrary.util.similarity

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Every scan step writes the shared fields below, and each wait pairs one waiter with one signal,
 * so one instance runs one scan at a time. Subclasses read the protected results.
 */
open class OcrEngine() {
    /** Attributes for extracting barcode values and scan label **/
    protected var finalDeliveryService = StringLabel()
    /**
     * Kept unique by displayed barcode value; see processExtractedBarcodes.
     */
    protected var extractedBarcodes = ArrayList<ExtractedBarcode>()

    /** Attributes for extracting information and scan label **/
    protected var extractedInformation = ArrayList<ExtractedInformation>()
    /**
     * Every line handed to extractEntities, including lines prepended from tempBlocks, so a line
     * can appear more than once.
     */
    protected var rawScanResult = ArrayList<String>()
    private var eligibleStringDeliveryServices = ArrayList<StringLabel>()
    /**
     * Blocks from the last full-image pass, or from the ScanOnly pass.
     */
    protected var textBlocks = listOf<Text.TextBlock>()
    /**
     * Blocks recognized in a backup crop, with their boxes shifted into full-bitmap coordinates by
     * convertInBlock.
     */
    protected var coordinateSenderBlocks = mutableListOf<Text.TextBlock>()
    protected var coordinateRecipientBlocks = mutableListOf<Text.TextBlock>()
    /**
     * One entry per barcode that has a displayValue, added even when the value itself is a
     * duplicate.
     */
    protected var barcodeBlocks: ArrayList<Text.TextBlock> = ArrayList()
    /**
     * Area of the sender address. It is widened by getTextBlockInformation to cover any blocks
     * that were merged into it.
     */
    protected var senderBlock = Text.TextBlock()
    protected var recipientBlock = Text.TextBlock()
    private var onlyRecipients = false
    /**
     * Index in extractedInformation of the entry that checkSenderAndRecipient tags next. It stays
     * 0 until a sender is tagged, then becomes 1.
     */
    private var state = 0
    /**
     * True: a number must match the whole line. False: every match inside a line is taken.
     */
    private var strictMode = false
    /**
     * Set to true for a rotation of 0 or 180. It swaps the preview width and height in the ratio
     * calculation and selects the turned coordinate tables. Only clearExtraction sets it back to
     * false.
     */
    private var turnedPicture = false
    /**
     * Unknown-label blocks that produced some entity but too few usable lines, stored newest
     * first. Their lines are prepended to the next block so that an address split across OCR
     * blocks can be read as a whole.
     */
    private var tempBlocks = ArrayList<Text.TextBlock>()
    protected var deliveryServiceBlock = Text.TextBlock()

    /**
     * Barcode formats passed to the scanner next to FORMAT_ALL_FORMATS. When the array is empty,
     * the barcode pass is skipped entirely.
     */
    protected var supportedBarcodes = intArrayOf()
    private var option = Algorithm.Both
    /**
     * Bitmap pixels per preview unit, used to scale the coordinate tables. For example, a
     * 2160-pixel-wide unturned bitmap gives 2160 / 1080 = 2.
     */
    private var xRatio = 1f
    private var yRatio = 1f

    /** Lockup & Condition attributes **/
    private val lock = ReentrantLock()
    /**
     * extractInformationFromImage and runTextRecognition await this condition, and only
     * openResource signals it.
     */
    private val condition = lock.newCondition()
    /**
     * Set by openResource and reset by the waiter after waking, so each signal releases exactly
     * one wait.
     */
    private var resourceOpened = false

    /**
     * Routes a scan. Both and BarcodeOnly run the barcode pass when supportedBarcodes is
     * non-empty. Both and OCROnly run the address pass with backup crops. Every other option runs
     * one ScanOnly text pass, and extractEntities then applies the number extraction for
     * OnlyOrderNumber and OnlyDeliveryNoteNumber.
     */
    enum class Algorithm {
        OCROnly,
        BarcodeOnly,
        Both,
        ScanOnly,
        OnlyOrderNumber,
        OnlyDeliveryNoteNumber
    }

    /**
     * Unknown means a whole-image pass, Sender and Recipient mean a backup crop of that area, and
     * ScanOnly means one plain pass.
     */
    private enum class Label() {
        Sender,
        Recipient,
        Unknown,
        ScanOnly
    }

    //Raises the Awaiting thread
    private fun openResource() {
        // signal() wakes only one waiter. Each scan step awaits on its own before starting the
        // next, so at most one thread waits at a time. The flag keeps a signal that comes before
        // the await.
        lock.withLock {
            resourceOpened = true
            condition.signal()
        }
    }

    /**
     * Handles one text-recognition result and always ends by calling openResource, which releases
     * the waiting scan thread. A whole-image pass (Unknown) extracts block by block and scores
     * each block as a delivery-service name. A crop pass joins all lines into one list and tags
     * the crop's area.
     */
    private fun processTextRecognitionResult(
        mlKitText: MlKitText,
        label: Label,
        labelName: String,
        postCoordinate: Rect
    ) {
        // Converts ML Kit's Text into the library's own Text.TextBlock tree, down to elements.
        val blocks = mlKitText.textBlocks.map { toCustom(it) }
        // Local list that shadows the textBlocks field. It is rebuilt for each block.
        var textBlocks = ArrayList<String>()

        if (blocks.isEmpty()) Log.e(TAG, "No Text found!")
        // Each OCR block is treated as a possible separate address, so entities and the service
        // score are taken per block.
        if (label == Label.Unknown) {
            for (block in blocks) {
                textBlocks = ArrayList()
                block.lines.forEach { line ->
                    if (line.text != "")
                        textBlocks.add(line.text)
                }
                Log.d(TAG, "processTextRecognitionResult: ${textBlocks.joinToString()}")
                extractEntities(textBlocks, block, label)
                // Scores the block's joined lines against every known service name. A block counts
                // only when it scores above 40 and beats the current guess. For example, 55
                // replaces 48, but 38 never counts.
                val tempStringLabel = getSimilarityOfLabel(textBlocks)
                if (tempStringLabel.percent > 40.0 && tempStringLabel.percent > finalDeliveryService.percent) {
                    Log.d(
                        TAG,
                        "The finalDeliveryService Scanresult is now ${tempStringLabel.deliveryService} with ${tempStringLabel.percent} percent"
                    )
                    // A copy is stored, so later in-place changes by extractedPostService do not
                    // touch the StringLabel returned here.
                    finalDeliveryService = tempStringLabel.copy()
                    deliveryServiceBlock = block
                }
            }
            // Stored only after the loop, so it holds every block of this pass.
            this.textBlocks = blocks
        } else {
            var customBlocks = ArrayList<String>()
            // From TextBlock to Line
            blocks.forEach { tempBlock ->
                tempBlock.lines.forEach { line ->
                    if (line.text != "")
                        customBlocks.add(line.text)
                }
            }

            // Stands for the whole crop: the service name as text, the scaled crop rectangle as
            // box, a fixed "de" language and no lines. Its box gives the offset for
            // convertInBlock.
            val coordinateBlock =
                Text.TextBlock(labelName, postCoordinate, listOf(), "de", listOf())

            when (label) {
                Label.Sender -> {
                    // Each recognized block is shifted into full-bitmap coordinates. senderBlock
                    // then becomes the union of all their boxes, starting from the first block.
                    convertInBlock(coordinateSenderBlocks, blocks, coordinateBlock)
                    if (coordinateSenderBlocks.isNotEmpty())
                        senderBlock = getTextBlockInformation(
                            coordinateSenderBlocks.first(),
                            coordinateSenderBlocks
                        )
                }
                Label.Recipient -> {
                    convertInBlock(coordinateRecipientBlocks, blocks, coordinateBlock)
                    if (coordinateRecipientBlocks.isNotEmpty())
                        recipientBlock = getTextBlockInformation(
                            coordinateRecipientBlocks.first(),
                            coordinateRecipientBlocks
                        )
                }
                // A ScanOnly pass keeps its blocks only as plain results, with no area tagging.
                Label.ScanOnly -> this.textBlocks = blocks
                else -> Log.e(TAG, "Ein unmögliches Label ist aufgetreten: Label = ${label.name}")
            }
            Log.d(TAG, "processTextRecognitionResult: ${customBlocks.joinToString()}")
            // The crop's lines form one entity list, so a crop yields at most one address.
            extractEntities(customBlocks, coordinateBlock, label)
        }

        if (extractedInformation.isNotEmpty())
            Log.d(
                TAG,
                "ExtractionInformation: ${
                    extractedInformation.joinToString(
                        separator = "\n"
                    )
                }"
            )
        Log.d(TAG, "RawScanResult: ${rawScanResult.joinToString()}")

        // Must run on every path, or the thread waiting in runTextRecognition never wakes.
        openResource()
    }

    /**
     * Adds one entry per recognized block. The box is shifted by the crop's left and top, and the
     * text, corner points, language and lines come from the crop block passed in. The crop block
     * must have a non-null box.
     */
    private fun convertInBlock(
        convertList: MutableList<Text.TextBlock>,
        blocks: List<Text.TextBlock>,
        block: Text.TextBlock
    ) {
        blocks.forEach { tempBlock ->
            val rect = tempBlock.boundingBox
            // Rect.offset changes the block's own Rect in place. For example, a box at (10, 5)
            // inside a crop starting at (134, 520) becomes (144, 525).
            rect?.offset(block.boundingBox!!.left, block.boundingBox!!.top)

            convertList.add(
                Text.TextBlock(
                    block.text,
                    rect,
                    block.cornerPoints?.toMutableList(),
                    block.recognizedLanguage,
                    block.lines
                )
            )
        }
    }

    /**
     * Copies text, box, corner points and language, mapping lines and elements recursively into
     * library types.
     */
    private fun toCustom(textBlock: MlKitText.TextBlock): Text.TextBlock {
        return Text.TextBlock(
            textBlock.text,
            textBlock.boundingBox,
            textBlock.cornerPoints?.toMutableList(),
            textBlock.recognizedLanguage,
            textBlock.lines.map { toCustom(it) })
    }

    private fun toCustom(line: MlKitText.Line): Text.Line {
        return Text.Line(
            line.text,
            line.boundingBox,
            line.cornerPoints?.toMutableList(),
            line.recognizedLanguage,
            line.elements.map { toCustom(it) })
    }

    /**
     * Elements require a box and corner points, and the !! throws when ML Kit gives none. The
     * outer catch in extractInformationFromImage then ends the scan.
     */
    private fun toCustom(element: MlKitText.Element): Text.Element {
        return Text.Element(
            element.text,
            element.boundingBox!!,
            element.cornerPoints!!.toMutableList(),
            element.recognizedLanguage
        )
    }

    /** extract each entity if possible **/
    private fun extractEntities(
        textBlocks: MutableList<String>,
        blockInformation: Text.TextBlock,
        label: Label
    ) {
        // Stays empty when no line matches. filterEntities treats blank values as "take the line
        // at the guessed position instead".
        var streetEntity = ""
        var postcodeEntity = ""
        var phoneEntity = ""
        var nameEntity = ""
        var organizationEntity = ""
        // Marks a block worth keeping in tempBlocks when its lines cannot be placed on their own.
        var somethingWasFound = false

        // Raw lines are recorded before any filtering, in every mode.
        rawScanResult.addAll(textBlocks)
        // In number modes an entry is added even when nothing matched, so each block or crop adds
        // one entry.
        if (option == Algorithm.OnlyDeliveryNoteNumber) {
            var extractedInformation: ExtractedInformation = ExtractedInformation()
            textBlocks.forEach { block ->
                if (strictMode) {
                    if (deliveryReceiptNumberPattern.matches(block)) {
                        Log.d(TAG, "Lieferscheinnummer: $block wurde genau gefunden")
                        extractedInformation.extractedEntities.deliveryNoteNumber.add(block)
                    }
                } else {
                    deliveryReceiptNumberPattern.findAll(block).forEach {
                        Log.d(TAG, "Lieferscheinnummer: ${it.value} wurde gefunden")
                        extractedInformation.extractedEntities.deliveryNoteNumber.add(it.value)
                    }
                }
            }

            this.extractedInformation.add(extractedInformation)
        } else if (option == Algorithm.OnlyOrderNumber) {
            var extractedInformation: ExtractedInformation = ExtractedInformation()
            textBlocks.forEach { block ->
                if (strictMode) {
                    if (orderNumberPattern.matches(block)) {
                        // OCR can read zero as the letter O. Both cases of O are replaced across
                        // the whole match; for example, BEO12O4567 becomes BE01204567.
                        val modifiedNumber = block.replace("O", "0", true)
                        Log.d(TAG, "Bestellnummer: $modifiedNumber wurde genau gefunden")
                        extractedInformation.extractedEntities.orderNumber.add(modifiedNumber)
                    }
                } else {
                    orderNumberPattern.findAll(block).forEach {
                        val modifiedNumber = it.value.replace("O", "0", true)
                        Log.d(TAG, "Bestellnummer: $modifiedNumber wurde gefunden")
                        extractedInformation.extractedEntities.orderNumber.add(modifiedNumber)
                    }
                }
            }

            this.extractedInformation.add(extractedInformation)
        } else {
            //Prepend the lines of earlier blocks that could not be extracted on their own
            tempBlocks.forEach { tempBlock ->
                val newTextBlocks = ArrayList<String>()
                // tempBlocks is stored newest first, and each block is inserted at index 0, so the
                // oldest block's lines end up first. For example, stored [B, A] followed by
                // current C gives lines A, B, C, the original reading order. This happens only for
                // Unknown-label passes.
                if (tempBlock.text.isNotBlank() && label == Label.Unknown) {
                    tempBlock.lines.map { it.text }.let { newTextBlocks.addAll(it) }
                    textBlocks.addAll(0, newTextBlocks)
                }
            }

            // declaration of the Index list for filterEntities()
            val entitiesIndex: IntArray

            //extraction of digits and words as postcode
            for (block in textBlocks) {
                // Only the first line with a postcode match counts, and groupValues[0] is the
                // whole match. For example, "12345 Neustadt" is taken in full, and filterEntities
                // later splits it at the first space.
                if (postcodePattern.containsMatchIn(block)) {
                    val regexPattern = postcodePattern.find(block)
                    postcodeEntity = regexPattern?.groupValues?.get(0).toString()
                    Log.d(TAG, "Postcode: $postcodeEntity wurde gefunden")
                    somethingWasFound = true
                    break
                }
            }
            if (postcodeEntity == "")
                Log.d(TAG, "Keinen Postcode gefunden!")

            //extraction of the street-name as street
            for (block in textBlocks) {
                // The street line must match the pattern as a whole: 8 to 50 letters, spaces, dots
                // or hyphens followed by 1 to 3 digits, such as "Hauptstrasse 12".
                if (streetPattern.matches(block)) {
                    streetEntity = block
                    Log.d(TAG, "Straße: $streetEntity wurde gefunden")
                    somethingWasFound = true
                    break
                }
            }
            if (streetEntity == "")
                Log.d(TAG, "Keine Straße gefunden!")

            //extraction of the phone number
            for (block in textBlocks) {
                // The first line containing a phone-like run of digits is taken. removeUnusedLines
                // later drops such lines from the positional list.
                if (phonePattern.containsMatchIn(block)) {
                    val regexPattern = phonePattern.find(block)
                    phoneEntity = regexPattern?.groupValues?.get(0).toString()
                    Log.d(TAG, "Telefonnumer: $phoneEntity wurde gefunden")
                    somethingWasFound = true
                    break
                }
            }
            if (phoneEntity == "")
                Log.d(TAG, "Keine Telefonnummer gefunden!")

            //extraction of the organization
            for (block in textBlocks) {
                if (organizationPattern.containsMatchIn(block)) {
                    // The matched line is trimmed before the first prefix match and then cut at
                    // the first remaining non-word mark.
                    organizationEntity =
                        getCorrectNextName(getCorrectBeforeName(block))
                    Log.d(
                        TAG,
                        "Organisation: $block wurde gefunden und als $organizationEntity gespeichert"
                    )
                    somethingWasFound = true
                    break
                }
            }
            if (organizationEntity == "")
                Log.d(TAG, "Keine Organisation gefunden!")

            //extraction of the name
            for (block in textBlocks) {
                if (namePattern.containsMatchIn(block)) {
                    // The line is cleaned by the same two-step trimming as the organization line.
                    nameEntity = getCorrectNextName(getCorrectBeforeName(block))
                    Log.d(TAG, "Name: $block wurde gefunden und als $nameEntity gespeichert")
                    somethingWasFound = true
                    break
                }
            }
            if (nameEntity == "")
                Log.d(TAG, "Keinen Namen gefunden!")

            //remove Unused Lines at beginning and end of the block
            val usedLines = removeUnusedLines(textBlocks.toMutableList())

            // line indices of name, organization, street, postcode and country; 9 = not present
            when (usedLines.size) {
                // name, street and postcode
                3 -> {
                    // Positions are name, organization, street, postcode and country, where 9
                    // means absent. Three lines are read as name, street, postcode.
                    entitiesIndex = intArrayOf(0, 9, 1, 2, 9)

                    filterEntities(entitiesIndex, usedLines, blockInformation, label, postcodeEntity, streetEntity, phoneEntity, organizationEntity, nameEntity)
                }
                // additionally an organization or a country
                4 -> {
                    //Check whether the third line is the street
                    if (streetPattern.matches(usedLines[2])) {
                        entitiesIndex = intArrayOf(0, 1, 2, 3, 9)
                    } else {
                        // For example, ["Name", "Street 5", "12345 Town", "Country"] has no street
                        // on index 2, so it gives name 0, street 1, postcode 2, country 3.
                        entitiesIndex = intArrayOf(0, 9, 1, 2, 3)
                    }

                    filterEntities(entitiesIndex, usedLines, blockInformation, label, postcodeEntity, streetEntity, phoneEntity, organizationEntity, nameEntity)
                }
                // all entities present
                in 5..Int.MAX_VALUE -> {
                    // Lines after the fifth are ignored.
                    entitiesIndex = intArrayOf(0, 1, 2, 3, 4)

                    filterEntities(entitiesIndex, usedLines, blockInformation, label, postcodeEntity, streetEntity, phoneEntity, organizationEntity, nameEntity)
                }
                // extraction wasn't successfully
                else -> {
                    // Fewer than three usable lines. Only whole-image blocks that matched
                    // something are kept for merging.
                    if (somethingWasFound && label == Label.Unknown) {
                        // At most three blocks are held. When a fourth unusable block comes, the
                        // buffer is emptied and that block is not stored.
                        if (tempBlocks.size >= 3) {
                            Log.d(TAG, "Leere tempBlocks mit inhalt: ${tempBlocks.joinToString { it.text }}")
                            tempBlocks = ArrayList()
                        } else {
                            Log.d(TAG, "Disen Block zu den tempBlocks hinzu: ${blockInformation.text}")
                            // Inserted at the front, which gives the newest-first order relied on
                            // by the prepend loop above.
                            tempBlocks.add(0, blockInformation)
                        }
                    }
                    Log.e(TAG, "${usedLines.joinToString()} does not encode for extraction and Size ${usedLines.size}")
                    // The early return keeps tempBlocks, so the next block can still merge with
                    // them.
                    return
                }
            }
            // A successful extraction used the buffered lines, so they are dropped.
            // checkSenderAndRecipient has already read them by this point.
            tempBlocks = ArrayList()
        }
    }

    /**
     * Builds one Entities object from the guessed line positions. A value that matched its regex
     * in extractEntities wins over the positional line, and position 9 leaves a field unset. The
     * result goes to checkSenderAndRecipient.
     */
    private fun filterEntities(
        entitiesIndex: IntArray,
        textBlocks: MutableList<String>,
        block: Text.TextBlock,
        label: Label,
        postcodeEntity: String,
        streetEntity: String,
        phoneEntity: String,
        organizationEntity: String,
        nameEntity: String
    ) {
        // As At the moment in one Block has only one Entity.
        // So a List of Block has for example only one Address
        Log.d(TAG, "ExtractEntities: ${textBlocks.joinToString()}")
        val extractedEntity = Entities()

        //Save the entities in the best place by the index and save or give this back as result
        if (entitiesIndex[0] != 9)
            // Without a pattern-matched name, the line at the name position is cleaned by the same
            // two-step trimming.
            extractedEntity.name =
                if (nameEntity.isBlank()) getCorrectNextName(getCorrectBeforeName(textBlocks[entitiesIndex[0]]))
                else nameEntity
        if (entitiesIndex[1] != 9)
            extractedEntity.organization = if (organizationEntity.isBlank()) textBlocks[entitiesIndex[1]] else organizationEntity
        if (entitiesIndex[2] != 9)
            extractedEntity.street =  if (streetEntity.isBlank()) textBlocks[entitiesIndex[2]] else streetEntity
        if (entitiesIndex[3] != 9) {
            // The postcode and location are split at the first space only. For example, "12345 Bad
            // Neustadt" gives postcode "12345" and location "Bad Neustadt". A prefixed "DE-12345
            // Town" gives "DE-12345" and "Town".
            val list =
                if (!postcodeEntity.isBlank()) postcodeEntity.split(" ", limit = 2)
                else textBlocks[entitiesIndex[3]].split(" ", limit = 2)
            if (list.isNotEmpty()) {
                extractedEntity.postcode = list[0]
            }
            if (list.size > 1) {
                // A line without a space leaves location unset.
                extractedEntity.location = list[1]
            }
        }
        if (entitiesIndex[4] != 9)
            extractedEntity.country = textBlocks[entitiesIndex[4]]
        // The phone number is set only when a regex match was found, because phone lines are
        // removed from the positional list.
        if (phoneEntity.isNotBlank())
            extractedEntity.phone = phoneEntity

        checkSenderAndRecipient(extractedEntity, label, block)
    }

    /**
     * Keeps the text after the first match of beforeNamePattern, such as a symbol or a leading
     * address keyword, and leaves the line as it is when nothing matches.
     */
    private fun getCorrectBeforeName(name: String): String {
        var correctName = name
        if (beforeNamePattern.containsMatchIn(correctName)) {
            Log.d(TAG, "getCorrectBeforeName: $correctName")
            // A match at the very end leaves an empty string.
            correctName = correctName.split(beforeNamePattern, 2)[1]
        }
        return correctName
    }

    /**
     * Keeps the text before the first non-word mark other than whitespace and comma. For example,
     * "Firstname Lastname/Tel" becomes "Firstname Lastname".
     */
    private fun getCorrectNextName(name: String): String {
        var correctName = name
        if (nextNamePattern.containsMatchIn(correctName)) {
            Log.d(TAG, "getCorrectNextName: $correctName")
            correctName = correctName.split(nextNamePattern, 2)[0]
        }
        return correctName
    }

    /**
     * Trims a line list down to the address lines. It changes and returns the given list, and
     * lists with fewer than three lines come back unchanged. For example, [keyword line, name,
     * street, postcode line, phone line] loses the keyword line and the phone line and keeps three
     * lines.
     */
    private fun removeUnusedLines(textBlocks: MutableList<String>): MutableList<String> {
        if (textBlocks.size >= 3) {
            Log.d(TAG, "removeUnusedLines: start - ${textBlocks.joinToString()}")

            if (textBlocks.isNotEmpty())
                // Blank lines and lines with words such as consignee or return labels are dropped
                // anywhere in the list.
                textBlocks.removeAll { it.isBlank() }

            if (textBlocks.isNotEmpty())
                textBlocks.removeAll { removePattern.containsMatchIn(it) }

            // Leading lines are dropped until one fully matches the name pattern: 8 to 35 letters,
            // spaces or ( ) & . , characters. If no line matches, the list ends up empty.
            while (textBlocks.isNotEmpty() && !correctNamePattern.matches(textBlocks.first()))
                textBlocks.removeFirst()

            if (textBlocks.isNotEmpty())
                // Phone lines are removed after the leading trim, so a phone line can never become
                // the first line.
                textBlocks.removeAll { phonePattern.containsMatchIn(it) }

            // Trailing lines are dropped until the last line has a postcode, or has no non-word
            // character and at least six characters. Spaces count as non-word characters, so in
            // practice a town line survives only through the postcode test.
            while (
                textBlocks.isNotEmpty() &&
                !((!nonWordCharacter.containsMatchIn(textBlocks.last()) && textBlocks.last().length >= 6) || postcodePattern.containsMatchIn(
                    textBlocks.last()
                ))
            )
                textBlocks.removeLast()
        }

        Log.d(TAG, "removeUnusedLines: end - ${textBlocks.joinToString()}")
        return textBlocks
    }

    /**
     * Adds the entity unless a stored entry has a similar name, then tags it. In a whole-image
     * pass the order decides: the first entry becomes the sender and the second the recipient. A
     * crop pass tags the new entry by its crop label.
     */
    private fun checkSenderAndRecipient(
        extractedEntity: Entities,
        actualLabel: Label,
        blockInformation: Text.TextBlock
    ) {
        var haveTheSameEntries = false
        for (information in extractedInformation) {
            val similarity = similarity(information.extractedEntities.name, extractedEntity.name)
            // The similarity score times 100 must exceed 40, so near-identical OCR variants of one
            // name are merged into the first one.
            if (similarity * 100 > 40.0) {
                Log.d(TAG, "checkSenderAndRecipient: Einträge wurden breits verarbeitet: $extractedEntity")
                haveTheSameEntries = true
                break
            }
        }

        if (!haveTheSameEntries) {
            val finalExtractedInformation = ExtractedInformation()
            Log.d(TAG, "checkSenderAndRecipient: Einträge wurden gefunden: $extractedEntity")
            finalExtractedInformation.extractedEntities = extractedEntity
            extractedInformation.add(finalExtractedInformation)

            //Check if the Address was for sender or recipient
            if (actualLabel == Label.Unknown) {
                // When the service is the literal in this condition, the sender branch is skipped
                // and the first entry is tagged as recipient instead, because state stays 0.
                if (extractedInformation.size == 1 && finalDeliveryService.deliveryService != "DPD") {
                    if (!extractedInformation[state].isSender) {
                        Log.d(
                            TAG,
                            "Gebe ${extractedInformation[state]} als Sender heraus"
                        )
                        // The stored entry is replaced by a copy with the flag set, keeping its
                        // entities.
                        extractedInformation[state] = ExtractedInformation(
                            extractedInformation[state].extractedEntities,
                            isSender = true
                        )
                        // tempBlocks still holds the blocks that were merged into this address, so
                        // the sender area covers them too.
                        senderBlock = getTextBlockInformation(blockInformation, tempBlocks)
                        // Moves state to the slot that the second entry will take.
                        state++
                    }
                } else if ((extractedInformation.size == 2 || finalDeliveryService.deliveryService == "DPD") && !extractedInformation[state].isRecipient) {
                    Log.d(
                        TAG,
                        "Gebe ${extractedInformation[state]} als Empfänger heraus"
                    )
                    // With two entries and state 1, the second entry becomes the recipient.
                    extractedInformation[state] = ExtractedInformation(
                        extractedInformation[state].extractedEntities,
                        isRecipient = true
                    )
                    recipientBlock = getTextBlockInformation(blockInformation, tempBlocks)
                }
            } else if (actualLabel == Label.Sender) {
                // The flag is set on the object that was just added to the list, so the stored
                // entry changes.
                finalExtractedInformation.isSender = true
            } else if (actualLabel == Label.Recipient) {
                finalExtractedInformation.isRecipient = true
            }
        }
    }

    /**
     * Returns the block unchanged when the list is empty. Otherwise it returns a new block whose
     * box is the union of its own box and every listed box, which must all be non-null.
     */
    private fun getTextBlockInformation(
        blockInformation: Text.TextBlock,
        addedTextBlocks: List<Text.TextBlock>
    ): Text.TextBlock {
        var finalBlock = blockInformation
        if (addedTextBlocks.isNotEmpty()) {
            // The box is copied so that the union does not change the source block's Rect.
            val newTextBlock = blockInformation.boundingBox?.let { Rect(it) }
            addedTextBlocks.forEach { tempBlock ->
                newTextBlock?.union(tempBlock.boundingBox!!)
            }

            finalBlock = Text.TextBlock(
                blockInformation.text,
                newTextBlock,
                blockInformation.cornerPoints?.toMutableList(),
                blockInformation.recognizedLanguage,
                blockInformation.lines
            )
        }

        return finalBlock
    }

    /**
     * Joins the lines with spaces and scores the result against every name variant of every
     * service, crediting the match to the service's first entry. It keeps the strictly highest
     * score and returns a zero-score label when nothing scores above zero.
     */
    private fun getSimilarityOfLabel(textBlocks: List<String>): StringLabel {
        // Stack the list to one String
        val joinedLines = textBlocks.joinToString(separator = " ")

        // To compare with each post service name
        val stringLabels = ArrayList<StringLabel>()
        postServices.forEach { array ->
            array.forEach { post ->
                val stringPostService = StringLabel()
                stringPostService.percent = similarity(joinedLines, post) * 100.0
                // A variant score counts for the service itself, so any listed name can select it.
                stringPostService.deliveryService = array[0]

                stringLabels.add(stringPostService)
            }
        }

        // Filters for the biggest percent
        val biggestStringPostService = StringLabel()
        stringLabels.forEach {
            if (it.percent > biggestStringPostService.percent) {
                biggestStringPostService.percent = it.percent
                biggestStringPostService.deliveryService = it.deliveryService
            }
        }

        return biggestStringPostService
    }

    /**
     * Resets every result, buffer and scan flag to its starting value. Since results build up
     * across extractInformationFromImage calls, call this between labels.
     */
    fun clearExtraction() {
        finalDeliveryService = StringLabel()
        extractedBarcodes.clear()
        extractedInformation.clear()
        rawScanResult.clear()
        eligibleStringDeliveryServices.clear()
        textBlocks = listOf()
        barcodeBlocks = ArrayList()
        senderBlock = Text.TextBlock()
        recipientBlock = Text.TextBlock()
        coordinateSenderBlocks = mutableListOf()
        coordinateRecipientBlocks = mutableListOf()
        tempBlocks = ArrayList()
        deliveryServiceBlock = Text.TextBlock()
        xRatio = 1f
        yRatio = 1f
        onlyRecipients = false
        state = 0
        option = Algorithm.Both
        turnedPicture = false
        strictMode = false
    }

    /** Label Scanner **/
    fun extractInformationFromImage(
        bitmap: Bitmap,
        option: Algorithm = Algorithm.Both,
        rotation: Int = 90,
        onlyRecipients: Boolean = false,
        strictMode: Boolean = false
    ) {
        // Blocks the calling thread until every ML Kit step has finished, so the listeners must be
        // able to run elsewhere. Task listeners added without an executor run on the main thread,
        // so this is called from a worker thread.
        this.option = option
        this.onlyRecipients = onlyRecipients
        this.strictMode = strictMode

        // The flag is only ever set to true here. A later unrotated call keeps the turned layout
        // until clearExtraction runs.
        if (rotation == 0 || rotation == 180) turnedPicture = true

        //Ratio between the bitmap and the preview size
        if (turnedPicture) {
            // A turned picture compares its width with the preview height. For example, 1920 ×
            // 1080 gives 1920 / 1920 = 1 and 1080 / 1080 = 1.
            xRatio = bitmap.width / MAX_PREVIEW_HEIGHT.toFloat()
            yRatio = bitmap.height / MAX_PREVIEW_WIDTH.toFloat()
        } else {
            xRatio = bitmap.width / MAX_PREVIEW_WIDTH.toFloat()
            yRatio = bitmap.height / MAX_PREVIEW_HEIGHT.toFloat()
        }
        Log.d(TAG, "xRatio = $xRatio, yRatio = $yRatio")
        try {
            // The rotation is not passed to ML Kit, which reads the bitmap as it is. The rotation
            // only chooses the coordinate layout.
            val image: InputImage = InputImage.fromBitmap(bitmap, 0)

            // The barcode pass runs first, so its service guess can pick the crop areas used by
            // the backup scan.
            if (listOf(Algorithm.BarcodeOnly, Algorithm.Both).contains(option) && supportedBarcodes.isNotEmpty()) {
                // calls the extraction for the tracking numbers
                val barcodeScannerOptions = BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS, *supportedBarcodes)
                    .build()

                // A new scanner is created for each image and closed after the wait.
                val barcodeScanner = BarcodeScanning.getClient(barcodeScannerOptions)
                barcodeScanner.process(image)
                    .addOnSuccessListener {
                        processExtractedBarcodes(it)
                    }.addOnFailureListener { e ->
                        e.printStackTrace()
                        openResource()
                    }

                // The loop also protects against spurious wake-ups. Resetting the flag lets the
                // next step wait again.
                lock.withLock {
                    while (!resourceOpened) condition.await()
                    resourceOpened = false
                }
                barcodeScanner.close()
            }

            // OCROnly and Both run the whole-image pass and then, when sender or recipient is
            // missing, scan the crop areas.
            if (listOf(Algorithm.OCROnly, Algorithm.Both).contains(option)) {
                runTextRecognition(image)

                //If the Scanresult were not complete extract and scan again
                if (!checkScanSuccess()) {
                    Log.d(TAG, "ExtractInformationFromImage: Führe Backupscan durch!")
                    // Runs only when checkScanSuccess finds no tagged sender or no tagged
                    // recipient.
                    extractPostCoordinates(bitmap)
                }
            } else {
                // BarcodeOnly also reaches this branch, so it still gets one ScanOnly text pass.
                runTextRecognition(image, Label.ScanOnly)
            }
        } catch (e: Exception) {
            // Any failure here, including a crop outside the bitmap, ends the scan with whatever
            // was extracted so far.
            e.printStackTrace()
        }
    }

    /**
     * True only when one entry is tagged as sender and another as recipient. The else-if counts an
     * entry carrying both flags as a sender only.
     */
    private fun checkScanSuccess(): Boolean {
        var senderFound = false
        var recipientFound = false

        extractedInformation.forEach {
            if (it.isSender)
                senderFound = true
            else if (it.isRecipient)
                recipientFound = true
        }

        return senderFound && recipientFound
    }

    //Scans the expected areas of sender and recipient on the label again
    private fun extractPostCoordinates(bitmap: Bitmap) {
        Log.d(
            TAG,
            "extractPostCoordinates: extrahiere und Scanne die ungefähre Positionder Empfänger und Sender des Labels"
        )
        // Each missing side is looked up by the current service name in the table for the
        // orientation. When no row matches, no crop is scanned for that side.
        val senderFound = extractedInformation.any { it.isSender }
        // The sender crop is skipped when only recipients are wanted, or when the service is the
        // literal in this condition, which has no sender row.
        if (!senderFound && !onlyRecipients && finalDeliveryService.deliveryService != "DPD") {
            val postSenderCoordinate = if (!turnedPicture) postSenderCoordinates else postTurnedSenderCoordinates
            for (value in postSenderCoordinate) {
                if (value[0] == finalDeliveryService.deliveryService) {
                    // Rows hold a name and a Rect, so these casts follow the table layout. The
                    // first matching row is used.
                    checkLabelOnArea(value[0] as String, value[1] as Rect, bitmap, Label.Sender)
                    break
                } else {
                    Log.d(
                        TAG,
                        "postSenderCoordinate: Leider keine gültige finalDeliveryService als ${value[0]} gefunden..."
                    )
                }
            }
        } else Log.d(TAG, "postSenderCoordinate: Sender bereits vorhanden")
        // The sender crop has already run and may have tagged an entry, so this checks again.
        val recipientFound = extractedInformation.any { it.isRecipient }
        if (!recipientFound) {
            val postRecipientCoordinate =
                if (!turnedPicture) postRecipientCoordinates else postTurnedRecipientCoordinates
            for (value in postRecipientCoordinate) {
                if (value[0] == finalDeliveryService.deliveryService) {
                    checkLabelOnArea(value[0] as String, value[1] as Rect, bitmap, Label.Recipient)
                    break
                } else {
                    Log.d(
                        TAG,
                        "postRecipientCoordinate: Leider keine gültige finalDeliveryService als ${value[0]} gefunden..."
                    )
                }
            }
        } else Log.d(TAG, "postRecipientCoordinate: Empfänger bereits vorhanden")
    }

    /**
     * Scales a preview-space rectangle to bitmap pixels, crops that area, and runs a labeled text
     * pass on the crop.
     */
    private fun checkLabelOnArea(
        postService: String,
        tempRect: Rect,
        bitmap: Bitmap,
        label: Label
    ) {
        // For example, Rect(0, 0, 352, 180) with both ratios 2 becomes (0, 0, 704, 360).
        val rectF = RectF(
            tempRect.left * xRatio,
            tempRect.top * yRatio,
            tempRect.right * xRatio,
            tempRect.bottom * yRatio
        )
        val rectRect = Rect()
        // roundOut floors left and top and ceils right and bottom, so the crop never shrinks below
        // the scaled area.
        rectF.roundOut(rectRect)

        Log.d(
            TAG,
            "Crop Bitmap from Delivery Service $postService with Label ${label.name} on this area ${rectRect.toShortString()}"
        )

        // createBitmap throws when the rectangle reaches past the bitmap, and the outer catch then
        // ends the scan.
        val image: InputImage = InputImage.fromBitmap(
            Bitmap.createBitmap(
                bitmap,
                rectRect.left,
                rectRect.top,
                rectRect.width(),
                rectRect.height()
            ), 0
        )

        // The crop rectangle travels with the label, so the results can be shifted back into
        // full-bitmap coordinates.
        runTextRecognition(image, label, postService, rectRect)
    }

    //Calls the extraction for the label and sends them to processTextRecognitionResult(it)
    private fun runTextRecognition(
        image: InputImage,
        label: Label = Label.Unknown,
        labelName: String = "unknown",
        postCoordinate: Rect = Rect()
    ) {
        // Creates a fresh recognizer for each pass, waits for its listener to call openResource,
        // then closes it.
        val textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        textRecognizer.process(image)
            .addOnSuccessListener {
                processTextRecognitionResult(it, label, labelName, postCoordinate)
            }.addOnFailureListener { e ->
                Log.e(TAG, e.message.toString())
                e.printStackTrace()
                openResource()
            }

        // Both the success path, through processTextRecognitionResult, and the failure path call
        // openResource, so this wait always ends when the task completes.
        lock.withLock {
            while (!resourceOpened) condition.await()
            resourceOpened = false
        }
        textRecognizer.close()
    }

    //Sorts the extracted tracking numbers by some patterns from the constant barcodePatterns
    private fun processExtractedBarcodes(extractedBarcodeStrings: List<Barcode>) {
        // Barcodes without a displayValue are skipped entirely, with no entry and no block.
        extractedBarcodeStrings.forEach { extractedBarcodeString ->
            val displayValueBarcode = extractedBarcodeString.displayValue
            displayValueBarcode?.let {
                val barcode = ExtractedBarcode()
                barcode.barcode = displayValueBarcode
                // Formats missing from BarcodeTypes give a null symbology.
                barcode.symbology = BarcodeTypes.get(extractedBarcodeString.format)

                // For each service in turn, a prefix match marks the barcode final and stops the
                // search at once. Otherwise the expected lengths are checked across the whole
                // batch, and that search stops at the first service whose lengths are all present.
                postServiceLoop@ for (postService in postServices) {
                    for (regExPattern in postServicesPattern) {
                        if (postService[0] == regExPattern[0]) {
                            for (pattern in regExPattern) {
                                // The inner loop also tests the first entry of the pattern row,
                                // which is the service name itself.
                                if (displayValueBarcode.contains(pattern)) {
                                    Log.d(
                                        TAG,
                                        "The Label has match with the TrackingNumber from ${postService[0]}"
                                    )
                                    // A prefix match sets the service at 100 percent, so only an
                                    // earlier 100 can hold it.
                                    extractedPostService(postService[0])
                                    barcode.isFinalTrackingNumber = true
                                    break@postServiceLoop
                                }
                            }
                        }
                    }
                    // Falls back to comparing barcode lengths against the lengths expected for
                    // this service. This can raise the service score without marking
                    // isFinalTrackingNumber.
                    val found =
                        postServicesBarcodesPatterns.any { patterns ->
                            checkBarcodeLength(
                                extractedBarcodeStrings,
                                postService,
                                patterns
                            )
                        }

                    // A length check that finds only some lengths still updates the service score
                    // inside checkBarcodeLength, so later services can also raise it.
                    if (found) break //exit postService-loop if found already
                }

                val foundBarcode = extractedBarcodes.any { it.barcode == displayValueBarcode }
                // A barcode that is alone in its scan result is always taken as the tracking
                // number.
                if(extractedBarcodeStrings.size == 1) barcode.isFinalTrackingNumber = true

                // The duplicate check runs against earlier scans, so a value is stored only once.
                if (!foundBarcode) extractedBarcodes.add(barcode)
                barcodeBlocks.add(Text.TextBlock(extractedBarcodeString.boundingBox))
                Log.d(TAG, "Barcode wurde gefunden: $barcode")
            }
        }
        // Called once after all barcodes are handled, which releases the barcode wait in
        // extractInformationFromImage.
        openResource()
    }

    //Keeps the delivery service with the highest percent as finalDeliveryService
    private fun extractedPostService(postService: String, percent: Double = 100.0) {
        Log.d(
            TAG,
            "Um das Layout des Barcodes handelt es sich zu $percent %, um das Postunternehmen von $postService"
        )
        // Requires a strictly higher percent, so on a tie the earlier service is kept. The
        // StringLabel is changed in place.
        if (percent > finalDeliveryService.percent) {
            Log.d(
                TAG,
                "The finalDeliveryService Barcoderesult is now $postService with $percent percent"
            )
            finalDeliveryService.deliveryService = postService
            finalDeliveryService.percent = percent
        }
    }

    //Checks if and which barcode Digits are possible and chosen for the necessary delivery Service
    private fun checkBarcodeLength(
        extractedBarcodeStrings: List<Barcode>,
        postService: Array<String>,
        barcodePattern: Array<Any>
    ): Boolean {
        // Returns false without any effect for rows of other services. A row matches only when its
        // first entry equals the service name.
        if (postService[0] == barcodePattern[0]) {
            // One flag per expected length, set when any barcode in the batch has that length.
            val notFoundListPattern =
                BooleanArray(barcodePattern.size - 1) { false }
            for (index in 1 until barcodePattern.size) {
                for (extractedBarcode in extractedBarcodeStrings) {
                    // A barcode without a displayValue has no length to compare.
                    if (extractedBarcode.displayValue == null) continue

                    // A flag that is already true stays true, so any barcode may satisfy each
                    // length.
                    if (!notFoundListPattern[index - 1]) {
                        notFoundListPattern[index - 1] =
                            extractedBarcode.displayValue?.length == barcodePattern[index]
                    }
                }
            }

            //Similarity with the value between 1 and 0
            val similarity = similarityBooleanArray(notFoundListPattern)
            // Feeds the share of found lengths as a percent. For example, expected lengths 14, 21
            // and 16 with barcodes of lengths 14 and 30 give 1 of 3, about 33.3.
            extractedPostService(postService[0], percent = similarity * 100)

            // True only when every expected length was seen in this batch.
            return notFoundListPattern.all { it }
        }
        return false
    }

    // share of the true entries as a value between 0.0 and 1.0
    private fun similarityBooleanArray(booleanArray: BooleanArray): Double {
        // Counts the true entries and divides by the array size. For example, [true, false, true]
        // gives 2 / 3. An empty array gives 0 / 0, which is NaN.
        var trueBooleans = 0
        for (i in booleanArray.indices)
            if (booleanArray[i]) trueBooleans++

        return trueBooleans.toDouble() / booleanArray.size
    }

    /**
     * Replaces each companion regex whose new pattern is non-blank and differs from the current
     * text, always compiling with IGNORE_CASE. The patterns are shared by all instances, so the
     * change applies to every engine.
     */
    fun setPattern(ocrPattern: OcrPattern){
        // Regex.toString returns the pattern source, so an identical pattern is not recompiled.
        if (ocrPattern.streetPattern.isNotBlank() && ocrPattern.streetPattern != streetPattern.toString()) {
            streetPattern = Regex(ocrPattern.streetPattern, regexOptions)
        }
        if (ocrPattern.postcodePattern.isNotBlank() && ocrPattern.postcodePattern != postcodePattern.toString()) {
            postcodePattern = Regex(ocrPattern.postcodePattern, regexOptions)
        }
        if (ocrPattern.correctNamePattern.isNotBlank() && ocrPattern.correctNamePattern != correctNamePattern.toString()) {
            correctNamePattern = Regex(ocrPattern.correctNamePattern, regexOptions)
        }
        if (ocrPattern.namePattern.isNotBlank() && ocrPattern.namePattern != namePattern.toString()) {
            namePattern = Regex(ocrPattern.namePattern, regexOptions)
        }
        if (ocrPattern.beforeNamePattern.isNotBlank() && ocrPattern.beforeNamePattern != beforeNamePattern.toString()) {
            beforeNamePattern = Regex(ocrPattern.beforeNamePattern, regexOptions)
        }
        if (ocrPattern.phonePattern.isNotBlank() && ocrPattern.phonePattern != phonePattern.toString()) {
            phonePattern = Regex(ocrPattern.phonePattern, regexOptions)
        }
        if (ocrPattern.nonWordCharacter.isNotBlank() && ocrPattern.nonWordCharacter != nonWordCharacter.toString()) {
            nonWordCharacter = Regex(ocrPattern.nonWordCharacter, regexOptions)
        }
        if (ocrPattern.deliveryReceiptNumberPattern.isNotBlank() && ocrPattern.deliveryReceiptNumberPattern != deliveryReceiptNumberPattern.toString()) {
            deliveryReceiptNumberPattern = Regex(ocrPattern.deliveryReceiptNumberPattern, regexOptions)
        }
        if (ocrPattern.orderNumberPattern.isNotBlank() && ocrPattern.orderNumberPattern != orderNumberPattern.toString()) {
            orderNumberPattern = Regex(ocrPattern.orderNumberPattern, regexOptions)
        }
        if (ocrPattern.removePattern.isNotBlank() && ocrPattern.removePattern != removePattern.toString()) {
            removePattern = Regex(ocrPattern.removePattern, regexOptions)
        }
        if (ocrPattern.nextNamePattern.isNotBlank() && ocrPattern.nextNamePattern != nextNamePattern.toString()) {
            nextNamePattern = Regex(ocrPattern.nextNamePattern, regexOptions)
        }
        if (ocrPattern.organizationPattern.isNotBlank() && ocrPattern.organizationPattern != organizationPattern.toString()) {
            organizationPattern = Regex(ocrPattern.organizationPattern, regexOptions)
        }

    }

    /**
     * Holds constants, lookup tables and the shared, replaceable regex patterns.
     */
    companion object {
        private const val TAG = "OcrEngine"

        /**
         * The coordinate tables are written in this 1080 × 1920 preview space; the turned tables
         * use the swapped size.
         */
        private const val MAX_PREVIEW_WIDTH = 1080
        private const val MAX_PREVIEW_HEIGHT = 1920

        /**
         * Every pattern, including those set through setPattern, matches without regard to case.
         */
        private val regexOptions = setOf(RegexOption.IGNORE_CASE)

        /**
         * First entry = delivery service,
         * all further entries are names of it that may appear on the label
         */
        private val postServices: Array<Array<String>> = arrayOf(
            arrayOf("DHL", "DHL PRIO"),
            arrayOf("DHL Express"),
            arrayOf("UPS", "UPS STANDARD"),
            arrayOf("Hermes"),
            arrayOf("TNT"),
            arrayOf("Deutschen Post", "Deutsche Post"),
            arrayOf("DPD"),
        )

        /** First entry = delivery service, all further entries are parts of its tracking numbers */
        private val postServicesPattern: Array<Array<String>> = arrayOf(
            arrayOf("DHL", "JJD"),
            arrayOf("UPS", "1Z"),
        )

        /** First entry = delivery service, all further entries are lengths of its barcodes */
        private val postServicesBarcodesPatterns: Array<Array<Any>> = arrayOf(
            arrayOf("Deutschen Post", 16, 26, 20),
            arrayOf("DHL", 14, 21, 16),
            arrayOf("DPD", 28),
            arrayOf("UPS", 18, 8),
        )

        /** Labels **/
        private val postSenderCoordinates: Array<Array<Any>> = arrayOf(
            arrayOf("Deutschen Post", Rect(0, 0, 352, 180)),

            arrayOf("DHL", Rect(0, 0, 352, 180)),

            arrayOf("UPS", Rect(0, 0, 542, 281)),

        )

        /**
         * Recipient crop areas by service, in unturned preview coordinates.
         */
        private val postRecipientCoordinates: Array<Array<Any>> = arrayOf(
            arrayOf("Deutschen Post", Rect(67, 260, 945, 460)),

            arrayOf("DHL", Rect(67, 260, 756, 506)),

            arrayOf("DPD", Rect(40, 130, 756, 506)),

            arrayOf("UPS", Rect(30, 260, 945, 506)),
        )

        /**
         * Sender crop areas for pictures taken with a rotation of 0 or 180.
         */
        private val postTurnedSenderCoordinates: Array<Array<Any>> = arrayOf(
            arrayOf("Deutschen Post", Rect(50, 15, 310, 140)),

            arrayOf("DHL", Rect(50, 15, 310, 140)),

            arrayOf("UPS", Rect(0, 30, 280, 200)),
        )

        /**
         * Recipient crop areas for pictures taken with a rotation of 0 or 180.
         */
        private val postTurnedRecipientCoordinates: Array<Array<Any>> = arrayOf(
            arrayOf("Deutschen Post", Rect(50, 140, 690, 245)),

            arrayOf("DHL", Rect(50, 140, 560, 320)),

            arrayOf("DPD", Rect(0, 100, 400, 210)),

            arrayOf("UPS", Rect(30, 260, 380, 320)),
        )

        /** List of Suport Barcode Types **/
        val BarcodeTypes: SparseArray<String> = SparseArray()

        /** Regex Patterns used for extracting the information **/
        var streetPattern : Regex
        /**
         * Used with containsMatchIn, so a match anywhere in a line counts.
         */
        var postcodePattern : Regex
        var correctNamePattern : Regex
        var namePattern : Regex
        var beforeNamePattern : Regex
        var nextNamePattern : Regex
        var removePattern : Regex
        var phonePattern : Regex
        var nonWordCharacter : Regex
        var deliveryReceiptNumberPattern : Regex
        var orderNumberPattern :Regex
        var organizationPattern : Regex

        /**
         * Runs once when the companion object is first used, giving every pattern its default
         * before setPattern can replace it.
         */
        init {
            // Read with matches, so the whole line must be the street.
            streetPattern = Regex("[\\-öÖäÄüÜß.a-zA-Z\\s]{8,50}[\\d]{1,3}", regexOptions)
            // An optional two-letter prefix with a hyphen or space, five digits, then 5 to 35
            // letters, spaces or hyphens, such as "12345 Neustadt".
            postcodePattern = Regex("([A-Za-z]{2}[-\\s])?[0-9]{5}[-öÖäÄüÜßA-Za-z\\s]{5,35}", regexOptions)
            // Used with matches as the first-line test in removeUnusedLines, so a name line with
            // digits is dropped.
            correctNamePattern = Regex("[\\-öÖäÄüÜß()&.,A-Za-z\\s]{8,35}", regexOptions)
            // Marks a line as the name line by the fixed words it contains.
            namePattern = Regex("frau|mann", regexOptions)
            // The first alternative matches non-word characters other than whitespace and ( ) & .
            // , and the others match short prefixes at the start of a line or addressing words.
            // Text up to the first match is removed.
            beforeNamePattern =
                Regex(
                    "[\\W&&[^\\s()&.,]]|^[tza][oun][\\s.:]|^[s]?[h][i][p][\\s]?[t]?[o]?[\\s]?|[t][o][\\s.:]|^[f][oü][r][\\s.:]",
                    regexOptions
                )
            // Matches non-word characters other than whitespace and comma, so a name is cut before
            // marks such as a slash or a colon.
            nextNamePattern = Regex("[\\W&&[^\\s,]]", regexOptions)
            // Lines containing any of these words are removed in removeUnusedLines.
            removePattern =
                Regex("delivery|adress|Empf[aä]nger|Consignee|R[üu][e]?cksendung", regexOptions)
            // Either a run of at least 4 digits and at least 3 more digits, or a plus sign with a
            // two-digit code.
            phonePattern = Regex("[\\d]{4,}[\\s]?[\\d]{3,}|[+][\\d]{2}[\\s]?[\\d]{2}", regexOptions)
            // Also matches whitespace, which affects the trailing-line test in removeUnusedLines.
            nonWordCharacter = Regex("[\\W]", regexOptions)
            // Runs of 6 to 12 digits. Without strictMode, a longer run yields several findAll
            // matches.
            deliveryReceiptNumberPattern = Regex("[\\d]{6,12}", regexOptions)
            // BE followed by eight digits or the letter O, which extractEntities turns into zeros.
            orderNumberPattern = Regex("BE[\\dO]{8}", regexOptions)
            // Matches lines containing either of the listed words.
            organizationPattern = Regex("musterfirma|gmbh", regexOptions)

            // Maps ML Kit format constants to the symbology names stored on each ExtractedBarcode.
            BarcodeTypes.append(Barcode.FORMAT_CODE_128, "CODE_128")
            BarcodeTypes.append(Barcode.FORMAT_CODE_39, "CODE_39")
            BarcodeTypes.append(Barcode.FORMAT_CODE_93, "CODE_93")
            BarcodeTypes.append(Barcode.FORMAT_CODABAR, "CODABAR")
            BarcodeTypes.append(Barcode.FORMAT_DATA_MATRIX, "DATA_MATRIX")
            BarcodeTypes.append(Barcode.FORMAT_EAN_13, "EAN_13")
            BarcodeTypes.append(Barcode.FORMAT_EAN_8, "EAN_8")
            BarcodeTypes.append(Barcode.FORMAT_ITF, "ITF")
            BarcodeTypes.append(Barcode.FORMAT_QR_CODE, "QR_CODE")
            BarcodeTypes.append(Barcode.FORMAT_UPC_A, "UPC_A")
            BarcodeTypes.append(Barcode.FORMAT_UPC_E, "UPC_E")
            BarcodeTypes.append(Barcode.FORMAT_PDF417, "PDF417")
            BarcodeTypes.append(Barcode.FORMAT_AZTEC, "AZTEC")
        }
    }
}
