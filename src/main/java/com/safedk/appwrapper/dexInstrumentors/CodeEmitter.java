package com.safedk.appwrapper.dexInstrumentors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.reference.FieldReference;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.immutable.reference.ImmutableStringReference;
import org.jf.dexlib2.immutable.reference.ImmutableTypeReference;
import org.jf.dexlib2.util.TypeUtils;

import belnodor.partials.ClassInfo;
import belnodor.partials.ClassRegistry;
import belnodor.partials.MappingRegistry;
import belnodor.util.SignatureUtils;

/**
 * Helper class for emitting bytecode into a method definition under construction.
 */
public final class CodeEmitter {
    /**
     * Instruction factory reference.
     */
    ImmutableInstructionFactory factory = ImmutableInstructionFactory.INSTANCE;

    /**
     * Current instruction sequence.
     */
    private ArrayList instructions = new ArrayList();

    /**
     * Instructions held back for the active conditional region, or null when no region is open.
     */
    private List pendingBlock = null;

    /**
     * The class being instrumented.
     */
    private ClassDef classDef;

    /**
     * CodeEmitter constructor.
     *
     * @param classDef: The class being instrumented.
     */
    public CodeEmitter(ClassDef classDef) {
        // Only emitOnMeasure reads classDef, using its getType() value as the owner of the
        // setMeasuredDimension call.
        this.classDef = classDef;
    }

    /**
     * Appends a single instruction to the open conditional region, or to the internal
     * instruction buffer when no region is open.
     *
     * @param item: the instruction to append.
     */
    public final void addInstruction(Instruction item) {
        // While a region is open, every emitted instruction is held back so endBlock can measure
        // the region and put the branch in front of it.
        List region = this.pendingBlock;
        if (region == null) {
            this.instructions.add(item);
        } else {
            region.add(item);
        }
    }

    /**
     * Appends a collection of instructions to the internal instruction buffer.
     *
     * @param items: the instruction collection to add.
     */
    public final void addInstructions(Iterable items) {
        // Each item goes through addInstruction, so while a region is open the whole collection
        // lands in the region, not the main buffer.
        Iterator it = items.iterator();
        
        while (it.hasNext()) {
            // Every element must be an Instruction; a bad element throws ClassCastException after the
            // earlier elements have already been added.
            Instruction instruction = (Instruction)it.next();
            this.addInstruction(instruction);
        }

    }

    /**
     * Removes the last instruction stored in the internal instruction buffer.
     */
    public final void removeLastInstruction() {
        // Acts on the main buffer even while a region is open; an empty buffer throws
        // IndexOutOfBoundsException.
        this.instructions.remove(this.instructions.size() - 1);
    }

    /**
     * Returns the last instruction stored in the internal instruction buffer.
     *
     * @return last sequence instruction
     */
    public final Instruction lastInstruction() {
        // Reads the main buffer only, not an open region; an empty buffer throws
        // IndexOutOfBoundsException.
        return (Instruction) this.instructions.get(this.instructions.size() - 1);
    }

    /**
     * Creates a new conditional region, allowing conditional execution of code.
     */
    private void beginBlock() {
        // Regions do not nest: opening one while another is open discards the held instructions of
        // the first.
        this.pendingBlock = new ArrayList();
    }

    /**
     * Finalizes a conditional region previously opened with beginBlock. The region's
     * instructions are skipped when the given register is non-zero.
     *
     * @param register: index of register to test.
     */
    private void endBlock(int register) {
        // Dalvik branch offsets count 16-bit code units from the branch itself, and IF_NEZ takes 2
        // units. CodeUtils.size counts code units, so a 6-unit region gives an offset of 8,
        // landing just past the region.
        int blockSize = CodeUtils.size(this.pendingBlock);
        // The branch goes straight into the main buffer because pendingBlock is still set, and
        // addInstruction would put it inside the region.
        this.instructions.add(this.factory.makeInstruction21t(Opcode.IF_NEZ, register, blockSize + 2));
        // Requires an open region; with pendingBlock null, addAll throws NullPointerException.
        this.instructions.addAll(this.pendingBlock);
        // Clearing the region sends later instructions back to the main buffer.
        this.pendingBlock = null;
    }

    /**
     * Pads the internal buffer with NOPs until its size is a multiple of 4.
     *
     * @return int number of NOPs added
     */
    public final int alignWithNops() {
        // Pads the main buffer only, bypassing any open region. For example, a size of 6 gives 6 %
        // 4 = 2, so 2 NOPs reach 8; a size of 8 adds none.
        int nopCount = CodeUtils.size(this.instructions);
        int overhang = nopCount % 4;
        if (overhang > 0) {
            nopCount = 4 - overhang;
        } else {
            nopCount = 0;
        }

        for (int i = 0; i < nopCount; i++) {
            this.instructions.add(this.factory.makeInstruction10x(Opcode.NOP));
        }

        return nopCount;
    }

    /**
     * Searches the code of a method for a constructor call of the given class, returning
     * the first match.
     *
     * @param className: class name compared directly with the called method's owner.
     * @param superName: class name converted before comparison with the called method's owner.
     * @param code: method whose instructions are searched.
     * @return the matching instruction, or null without a match.
     */
    public static Instruction findConstructor(String className, String superName, MethodImplementation code) {
        Instruction found = null;
        String superType = SignatureUtils.toTypeDescriptor(superName);
        Iterator it = code.getInstructions().iterator();

        while (it.hasNext()) {
            found = (Instruction)it.next();
            MethodReference methodRef = SignatureUtils.getMethodReference(found);
            // A match needs the owner to equal either the converted superName or the raw className, and the
            // name to be "<init>". Instructions for which getMethodReference yields null are passed over.
            if (methodRef != null && (methodRef.getDefiningClass().equals(superType) || methodRef.getDefiningClass().equals(className)) && methodRef.getName().equals("<init>")) {
                return found;
            }
        }

        return null;
    }

    /**
     * Fetch generated instructions.
     *
     * @return source instruction collection.
     */
    public final List getInstructions() {
        // Returns the live list, so changes through it alter the emitter; instructions held in an
        // open region are not included.
        return this.instructions;
    }

    /**
     * Return number of instructions in the internal buffer.
     *
     * @return int instruction buffer length.
     */
    public final int instructionCount() {
        return CodeUtils.size(this.instructions);
    }

    /**
     * Emits code that logs a message through Logger.d.
     *
     * @param tag: log tag reference
     * @param msg: log message.
     */
    public final void logDebug(String tag, String msg) {
        // Overwrites v0. The message is tag + "|SafeDK: " + msg, e.g. tag "Ads" and msg "start"
        // give "Ads|SafeDK: start".
        this.addInstruction(this.factory.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(tag + "|SafeDK: " + msg)));
        // Passes v0 as the single argument; the int result of Logger.d is never moved out, so it
        // is discarded.
        this.addInstruction(this.factory.makeInstruction35c(Opcode.INVOKE_STATIC, 1, 0, 1, 2, 3, 4, new ImmutableMethodReference("Lcom/safedk/android/utils/Logger;", "d", Collections.singletonList("Ljava/lang/String;"), "I")));
    }

    /**
     * Emits code to log a message with a tag mapped from the given reference.
     *
     * @param tagRef: tag reference to map.
     * @param msg: log message.
     */
    public final void logWithTag(String tagRef, String msg) {
        logPrefixed(tagRef, "", msg);
    }

    /**
     * Variant of logWithTag allowing a static string to be appended to the mapped tag.
     *
     * @param tagRef: tag reference to map.
     * @param prefix: string appended to the tag.
     * @param msg: log message.
     */
    public final void logPrefixed(String tagRef, String prefix, String msg) {
        // The mapped tag comes first and prefix follows it; logWithTag passes "" so the mapped tag
        // is used unchanged.
        String tag = MappingRegistry.getInstance().getTag(tagRef);
        logDebug(tag + prefix, msg);
    }

    /**
     * Emits a string constant into register 0, then sets register 0 to 1.
     *
     * @param str: string constant to emit.
     * @param regCount: unused.
     */
    public final void emitStringConstant(String str, int regCount) {
        this.addInstruction(this.factory.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(str)));
        this.addInstruction(this.factory.makeInstruction11n(Opcode.CONST_4, 0, 1));
    }

    /**
     * Emits a block returning a stub value for the given type, skipped when the given register
     * is non-zero.
     *
     * @param returnType: method return type descriptor.
     * @param register: register to test.
     * @param fallback: replacement return type descriptor.
     */
    public final void emitGuardedCall(String returnType, int register, String fallback) {
        // If the register is zero, the stub's return ends the method; if it is non-zero, execution
        // jumps past the stub.
        this.beginBlock();
        this.emitReturnStub(returnType, fallback);
        this.endBlock(register);
    }

    /**
     * Emits a block returning a stub value, skipped when the given register is non-zero.
     *
     * @param register: register to check
     * @param returnType: method return type descriptor.
     */
    public final void emitGuardedStub(int register, String returnType) {
        this.beginBlock();
        this.emitReturnStub(returnType, null);
        this.endBlock(register);
    }

    /**
     * Emits code to return a null, or "do nothing" value depending on its return type.
     *
     * @param returnType: DEX format specification of method return type
     */
    public final void emitReturn(String returnType) {
        this.emitReturnStub(returnType, null);
    }

    /**
     * Variant of emitReturn, also accepting a replacement type that may be returned instead
     * of the declared return type.
     *
     * @param returnType: DEX format specification of method return type.
     * @param fallback: DEX format specification of replacement return type.
     */
    public final void emitReturnStub(String returnType, String fallback) {
        // Return a stub result
        if (returnType == null) {
            // Return null
            this.addInstruction(this.factory.makeInstruction11n(Opcode.CONST_4, 0, 0));
            this.addInstruction(this.factory.makeInstruction11x(Opcode.RETURN_OBJECT, 0));
            return;
        } else if (returnType.startsWith("L") || returnType.startsWith("[")) {
            // Object and array types either get a new instance built with the application context,
            // or else null or a DexBridge empty object.
            ClassRegistry registry = ClassRegistry.getInstance();

            if (registry.isSubclassOfView(returnType) && !ExclusionList.getInstance().contains(SignatureUtils.toJavaName(returnType))) {
                if (fallback != null) {
                    ClassInfo fallbackInfo = ClassRegistry.getInstance().findClass(fallback);
                    boolean haveContext = false;

                    // The fallback is taken when the registry has no entry for it and it is not
                    // excluded, or when it has an entry that is not isAbstract() and has a Context
                    // constructor.
                    if (fallbackInfo == null) {
                        haveContext = !ExclusionList.getInstance().contains(SignatureUtils.toJavaName(fallback));
                    } else if (!fallbackInfo.isAbstract()) {
                        // The lookup key takes the form
                        // "Lcom/x/A;-><init>(Landroid/content/Context;)V" for a fallback of
                        // "Lcom/x/A;".
                        haveContext = fallbackInfo.findMethodByDescriptor(fallback + "-><init>(Landroid/content/Context;)V") != null;
                    }

                    // Ok to substitute fallback for us now.
                    if (haveContext) {
                        returnType = fallback;
                    }
                }

                // Construct an instance with the application context and return it.
                this.addInstruction(this.factory.makeInstruction21c(Opcode.NEW_INSTANCE, 0, new ImmutableTypeReference(returnType)));
                // Uses v0 for the new object and v1 for the context, so the method needs at least
                // two registers.
                this.addInstruction(this.factory.makeInstruction35c(Opcode.INVOKE_STATIC, 0, 0, 1, 2, 3, 4, new ImmutableMethodReference("Lcom/safedk/android/SafeDK;", "getInstance", null, "Lcom/safedk/android/SafeDK;")));
                // A move-result must come right after its invoke, so nothing may be placed between
                // these pairs.
                this.addInstruction(this.factory.makeInstruction11x(Opcode.MOVE_RESULT_OBJECT, 1));
                this.addInstruction(this.factory.makeInstruction35c(Opcode.INVOKE_VIRTUAL, 1, 1, 1, 2, 3, 4, new ImmutableMethodReference("Lcom/safedk/android/SafeDK;", "getApplicationContext", null, "Landroid/content/Context;")));
                this.addInstruction(this.factory.makeInstruction11x(Opcode.MOVE_RESULT_OBJECT, 1));
                // The chosen type must declare a (Context) constructor; v0 is the receiver and v1
                // the argument.
                this.addInstruction(this.factory.makeInstruction35c(Opcode.INVOKE_DIRECT, 2, 0, 1, 2, 3, 4, new ImmutableMethodReference(returnType, "<init>", Arrays.asList("Landroid/content/Context;"), "V")));
                this.addInstruction(this.factory.makeInstruction11x(Opcode.RETURN_OBJECT, 0));
            } else {
                ClassInfo returnClass = ClassRegistry.getInstance().findClass(SignatureUtils.toInternalName(returnType));
                // Types for which isJavaObject() holds always return null, and the fallback is never
                // considered for them.
                if (returnClass != null && returnClass.isJavaObject()) {
                    // Return null for these classes
                    this.addInstruction(this.factory.makeInstruction11n(Opcode.CONST_4, 0, 0));
                    this.addInstruction(this.factory.makeInstruction11x(Opcode.RETURN_OBJECT, 0));
                    return;
                }

                // Substitute fallback if applicable
                if (fallback != null && CodeUtils.classMatches(SignatureUtils.toJavaName(returnType), SignatureUtils.toJavaName(fallback))) {
                    returnType = fallback;
                }
                
                // Create an empty object through DexBridge and cast it to the return type.
                this.addInstruction(this.factory.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(returnType)));
                this.addInstruction(this.factory.makeInstruction35c(Opcode.INVOKE_STATIC, 1, 0, 1, 2, 3, 4, new ImmutableMethodReference("Lcom/safedk/android/internal/DexBridge;", "generateEmptyObject", Collections.singletonList("Ljava/lang/String;"), "Ljava/lang/Object;")));
                this.addInstruction(this.factory.makeInstruction11x(Opcode.MOVE_RESULT_OBJECT, 0));
                // The cast lets the verifier treat v0 as returnType; at runtime it throws
                // ClassCastException if the object is of another type.
                this.addInstruction(this.factory.makeInstruction21c(Opcode.CHECK_CAST, 0, new ImmutableTypeReference(returnType)));
                this.addInstruction(this.factory.makeInstruction11x(Opcode.RETURN_OBJECT, 0));
            }

            return;
        } else if (returnType.equals("V")) {
            // Return without doing anything for void methods
            this.addInstruction(this.factory.makeInstruction10x(Opcode.RETURN_VOID));
            return;
        } else if (TypeUtils.isWideType(returnType)) {
            // 64-bit fundamental types
            this.addInstruction(this.factory.makeInstruction21s(Opcode.CONST_WIDE_16, 0, 0));
            this.addInstruction(this.factory.makeInstruction11x(Opcode.RETURN_WIDE, 0));
            return;
        } else {
            // Return zero for everything else
            this.addInstruction(this.factory.makeInstruction11n(Opcode.CONST_4, 0, 0));
            this.addInstruction(this.factory.makeInstruction11x(Opcode.RETURN, 0));
        }
    }

    /**
     * Emits a block that sets the measured dimension of the instance in register 1 to zero
     * and returns, skipped when register 0 is non-zero.
     *
     * @param register: unused.
     */
    public final void emitOnMeasure(int register) {
        this.beginBlock();

        // v0 serves as both width and height and v1 must hold the receiver; the guard tests v0
        // before this block overwrites it.
        this.addInstruction(this.factory.makeInstruction11n(Opcode.CONST_4, 0, 0));
        this.addInstruction(this.factory.makeInstruction35c(Opcode.INVOKE_VIRTUAL, 3, 1, 0, 0, 0, 0, new ImmutableMethodReference(this.classDef.getType(), "setMeasuredDimension", Arrays.asList("I", "I"), "V")));
        this.addInstruction(this.factory.makeInstruction10x(Opcode.RETURN_VOID));
        // The guard always tests register 0, whatever register the caller passes.
        this.endBlock(0);
    }

    /**
     * Emits code to load a string constant into a register.
     *
     * @param register: target register.
     * @param str: string constant.
     */
    public final void emitConstString(int register, String str) {
        this.addInstruction(this.factory.makeInstruction21c(Opcode.CONST_STRING, register, new ImmutableStringReference(str)));
    }

    /**
     * Emits code creating a reverse ordered TreeMap and storing it in the given static field.
     *
     * @param reg1: unused.
     * @param reg2: unused.
     * @param mapField: field reference holding map.
     */
    public final void emitReverseOrderedMap(int reg1, int reg2, FieldReference mapField) {
        // Overwrites v0 and v1; v0 holds the map that SPUT_OBJECT stores.
        this.addInstruction(this.factory.makeInstruction21c(Opcode.NEW_INSTANCE, 0, new ImmutableTypeReference("Ljava/util/TreeMap;")));
        this.addInstruction(this.factory.makeInstruction35c(Opcode.INVOKE_STATIC, 0, 0, 1, 2, 3, 4, new ImmutableMethodReference("Ljava/util/Collections;", "reverseOrder", new ArrayList(), "Ljava/util/Comparator;")));
        this.addInstruction(this.factory.makeInstruction11x(Opcode.MOVE_RESULT_OBJECT, 1));
        this.addInstruction(this.factory.makeInstruction35c(Opcode.INVOKE_DIRECT, 2, 0, 1, 2, 3, 4, new ImmutableMethodReference("Ljava/util/TreeMap;", "<init>", Arrays.asList("Ljava/util/Comparator;"), "V")));
        this.addInstruction(this.factory.makeInstruction21c(Opcode.SPUT_OBJECT, 0, mapField));
    }

    /**
     * Emits code to put a string pair into the map held by a static field.
     *
     * @param mapField: map object field reference.
     * @param key: key string.
     * @param value: value string.
     */
    public final void emitMapPut(FieldReference mapField, String key, String value) {
        // The field must already hold a map when this runs; a null field makes put throw
        // NullPointerException on the device.
        this.addInstruction(this.factory.makeInstruction21c(Opcode.SGET_OBJECT, 0, mapField));
        this.addInstruction(this.factory.makeInstruction21c(Opcode.CONST_STRING, 1, new ImmutableStringReference(key)));
        this.addInstruction(this.factory.makeInstruction21c(Opcode.CONST_STRING, 2, new ImmutableStringReference(value)));
        // put is invoked virtually on the field's declared type from mapField.getType(), and its
        // previous-value result is left unread.
        this.addInstruction(this.factory.makeInstruction35c(Opcode.INVOKE_VIRTUAL, 3, 0, 1, 2, 3, 4, new ImmutableMethodReference(mapField.getType(), "put", Arrays.asList("Ljava/lang/Object;", "Ljava/lang/Object;"), "Ljava/lang/Object;")));
    }
}
