package com.jalsalix.agr.ai;

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_BOOLEAN;
import static java.lang.foreign.ValueLayout.JAVA_BYTE;
import static java.lang.foreign.ValueLayout.JAVA_FLOAT;
import static java.lang.foreign.ValueLayout.JAVA_INT;
import static java.lang.foreign.ValueLayout.JAVA_LONG;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.StructLayout;
import java.lang.foreign.SymbolLookup;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/**
 * The FFM ({@code java.lang.foreign}) binding to the llama.cpp C API, with only the calls
 * {@link LoopChatModel} makes.
 *
 * <p>Pinned to the {@code llama.h} of llama.cpp release b6000: the {@code llama_memory_*} and
 * {@code llama_vocab_*} calls, and the struct layouts below ({@code llama_model_params} 72 bytes,
 * {@code llama_context_params} 120 bytes, {@code llama_batch} 56 bytes). Another llama.cpp release
 * may lay these out differently and needs this class checked against its header.
 *
 * <p>The libraries are {@code libggml-base}, {@code libggml} and {@code libllama} (platform names
 * from {@link System#mapLibraryName}), loaded from one folder in that order so each one's
 * dependencies are already loaded; only {@code libllama} is required.
 */
final class LlamaNative {

    // ---- struct layouts (llama.h, b6000) -----------------------------------------------------

    private static final StructLayout MODEL_PARAMS = MemoryLayout.structLayout(
            ADDRESS.withName("devices"),
            ADDRESS.withName("tensor_buft_overrides"),
            JAVA_INT.withName("n_gpu_layers"),
            JAVA_INT.withName("split_mode"),
            JAVA_INT.withName("main_gpu"),
            MemoryLayout.paddingLayout(4),
            ADDRESS.withName("tensor_split"),
            ADDRESS.withName("progress_callback"),
            ADDRESS.withName("progress_callback_user_data"),
            ADDRESS.withName("kv_overrides"),
            JAVA_BOOLEAN.withName("vocab_only"),
            JAVA_BOOLEAN.withName("use_mmap"),
            JAVA_BOOLEAN.withName("use_mlock"),
            JAVA_BOOLEAN.withName("check_tensors"),
            JAVA_BOOLEAN.withName("use_extra_bufts"),
            MemoryLayout.paddingLayout(3));

    /**
     * 9 ints and 6 floats take 60 bytes, then an int and a float make 68, and 4 bytes of padding
     * align cb_eval to 72. With 4 pointers, 2 ints and 7 booleans plus 1 pad byte, the total is
     * 120 bytes, matching llama.h.
     */
    private static final StructLayout CONTEXT_PARAMS = MemoryLayout.structLayout(
            JAVA_INT.withName("n_ctx"),
            JAVA_INT.withName("n_batch"),
            JAVA_INT.withName("n_ubatch"),
            JAVA_INT.withName("n_seq_max"),
            JAVA_INT.withName("n_threads"),
            JAVA_INT.withName("n_threads_batch"),
            JAVA_INT.withName("rope_scaling_type"),
            JAVA_INT.withName("pooling_type"),
            JAVA_INT.withName("attention_type"),
            JAVA_FLOAT.withName("rope_freq_base"),
            JAVA_FLOAT.withName("rope_freq_scale"),
            JAVA_FLOAT.withName("yarn_ext_factor"),
            JAVA_FLOAT.withName("yarn_attn_factor"),
            JAVA_FLOAT.withName("yarn_beta_fast"),
            JAVA_FLOAT.withName("yarn_beta_slow"),
            JAVA_INT.withName("yarn_orig_ctx"),
            JAVA_FLOAT.withName("defrag_thold"),
            MemoryLayout.paddingLayout(4),
            ADDRESS.withName("cb_eval"),
            ADDRESS.withName("cb_eval_user_data"),
            JAVA_INT.withName("type_k"),
            JAVA_INT.withName("type_v"),
            ADDRESS.withName("abort_callback"),
            ADDRESS.withName("abort_callback_data"),
            JAVA_BOOLEAN.withName("embeddings"),
            JAVA_BOOLEAN.withName("offload_kqv"),
            JAVA_BOOLEAN.withName("flash_attn"),
            JAVA_BOOLEAN.withName("no_perf"),
            JAVA_BOOLEAN.withName("op_offload"),
            JAVA_BOOLEAN.withName("swa_full"),
            JAVA_BOOLEAN.withName("kv_unified"),
            MemoryLayout.paddingLayout(1));

    /**
     * A struct of one boolean, returned and passed by value.
     */
    private static final StructLayout SAMPLER_CHAIN_PARAMS =
            MemoryLayout.structLayout(JAVA_BOOLEAN.withName("no_perf"));

    /**
     * The 4 bytes of padding align the first pointer to 8, and six pointers give the 56 bytes of
     * llama_batch.
     */
    private static final StructLayout BATCH = MemoryLayout.structLayout(
            JAVA_INT.withName("n_tokens"),
            MemoryLayout.paddingLayout(4),
            ADDRESS.withName("token"),
            ADDRESS.withName("embd"),
            ADDRESS.withName("pos"),
            ADDRESS.withName("n_seq_id"),
            ADDRESS.withName("seq_id"),
            ADDRESS.withName("logits"));

    /**
     * The field order matters: applyChatTemplate writes role at offset 0 and content at
     * ADDRESS.byteSize().
     */
    private static final StructLayout CHAT_MESSAGE =
            MemoryLayout.structLayout(ADDRESS.withName("role"), ADDRESS.withName("content"));

    /**
     * The offsets come from the layouts, so they follow any change to the field lists; only these
     * fields are written.
     */
    private static final long N_GPU_LAYERS = offset(MODEL_PARAMS, "n_gpu_layers");
    private static final long N_CTX = offset(CONTEXT_PARAMS, "n_ctx");
    private static final long N_BATCH = offset(CONTEXT_PARAMS, "n_batch");
    private static final long N_THREADS = offset(CONTEXT_PARAMS, "n_threads");
    private static final long N_THREADS_BATCH = offset(CONTEXT_PARAMS, "n_threads_batch");

    /** {@code void (*ggml_log_callback)(enum ggml_log_level level, const char * text, void * user_data)} */
    private static final FunctionDescriptor LOG_CALLBACK = FunctionDescriptor.ofVoid(JAVA_INT, ADDRESS, ADDRESS);

    /**
     * The libraries, the log upcall stub and the loaded handles stay valid only while this arena
     * is open.
     */
    private final Arena arena;
    private final Path libDir;

    private final MethodHandle llamaLogSet;
    private final MethodHandle ggmlBackendLoadAllFromPath;
    private final MethodHandle llamaBackendInit;
    private final MethodHandle llamaModelDefaultParams;
    private final MethodHandle llamaModelLoadFromFile;
    private final MethodHandle llamaModelGetVocab;
    private final MethodHandle llamaModelChatTemplate;
    private final MethodHandle llamaContextDefaultParams;
    private final MethodHandle llamaInitFromModel;
    private final MethodHandle llamaSamplerChainDefaultParams;
    private final MethodHandle llamaSamplerChainInit;
    private final MethodHandle llamaSamplerChainAdd;
    private final MethodHandle llamaSamplerInitMinP;
    private final MethodHandle llamaSamplerInitTemp;
    private final MethodHandle llamaSamplerInitDist;
    private final MethodHandle llamaChatApplyTemplate;
    private final MethodHandle llamaGetMemory;
    private final MethodHandle llamaMemorySeqRm;
    private final MethodHandle llamaTokenize;
    private final MethodHandle llamaNCtx;
    private final MethodHandle llamaBatchGetOne;
    private final MethodHandle llamaDecode;
    private final MethodHandle llamaSamplerSample;
    private final MethodHandle llamaVocabIsEog;
    private final MethodHandle llamaTokenToPiece;
    private final MethodHandle llamaFree;
    private final MethodHandle llamaModelFree;

    /**
     * Load the libraries from {@code libDir} for the life of {@code arena} and bind the calls.
     *
     * @param libDir folder holding libllama (and the ggml libraries it needs)
     * @param arena  arena the libraries, upcalls and long-lived handles live in
     */
    LlamaNative(final Path libDir, final Arena arena) {
        this.arena = arena;
        this.libDir = libDir;
        SymbolLookup lookup = null;
        // Load order is dependency order; a missing ggml library is skipped, but a missing
        // libllama fails.
        for (String name : new String[] { "ggml-base", "ggml", "llama" }) {
            final Path file = libDir.resolve(System.mapLibraryName(name));
            if (Files.isRegularFile(file)) {
                final SymbolLookup lib = SymbolLookup.libraryLookup(file, arena);
                // With SymbolLookup.or, a symbol is looked up in the earlier-loaded libraries
                // first.
                lookup = lookup == null ? lib : lookup.or(lib);
            } else if (name.equals("llama")) {
                throw new IllegalStateException("No " + file.getFileName() + " in " + libDir);
            }
        }
        final Linker linker = Linker.nativeLinker();
        // This is an effectively final copy of the lookup, so the local class can capture it.
        final SymbolLookup symbols = lookup;
        final class Binder {
            MethodHandle bind(String symbol, FunctionDescriptor fd) {
                // A missing symbol fails construction here instead of failing on the first use of
                // the call.
                return linker.downcallHandle(symbols.find(symbol).orElseThrow(
                        () -> new IllegalStateException("The llama.cpp library has no " + symbol + ".")), fd);
            }
        }
        final Binder b = new Binder();
        llamaLogSet = b.bind("llama_log_set", FunctionDescriptor.ofVoid(ADDRESS, ADDRESS));
        ggmlBackendLoadAllFromPath = b.bind("ggml_backend_load_all_from_path", FunctionDescriptor.ofVoid(ADDRESS));
        llamaBackendInit = b.bind("llama_backend_init", FunctionDescriptor.ofVoid());
        // For struct-returning descriptors the downcall handle takes a leading SegmentAllocator,
        // which is why these calls pass (SegmentAllocator) call.
        llamaModelDefaultParams = b.bind("llama_model_default_params", FunctionDescriptor.of(MODEL_PARAMS));
        llamaModelLoadFromFile = b.bind("llama_model_load_from_file",
                FunctionDescriptor.of(ADDRESS, ADDRESS, MODEL_PARAMS));
        llamaModelGetVocab = b.bind("llama_model_get_vocab", FunctionDescriptor.of(ADDRESS, ADDRESS));
        llamaModelChatTemplate = b.bind("llama_model_chat_template",
                FunctionDescriptor.of(ADDRESS, ADDRESS, ADDRESS));
        llamaContextDefaultParams = b.bind("llama_context_default_params", FunctionDescriptor.of(CONTEXT_PARAMS));
        llamaInitFromModel = b.bind("llama_init_from_model",
                FunctionDescriptor.of(ADDRESS, ADDRESS, CONTEXT_PARAMS));
        llamaSamplerChainDefaultParams = b.bind("llama_sampler_chain_default_params",
                FunctionDescriptor.of(SAMPLER_CHAIN_PARAMS));
        llamaSamplerChainInit = b.bind("llama_sampler_chain_init",
                FunctionDescriptor.of(ADDRESS, SAMPLER_CHAIN_PARAMS));
        llamaSamplerChainAdd = b.bind("llama_sampler_chain_add", FunctionDescriptor.ofVoid(ADDRESS, ADDRESS));
        llamaSamplerInitMinP = b.bind("llama_sampler_init_min_p",
                FunctionDescriptor.of(ADDRESS, JAVA_FLOAT, JAVA_LONG));
        llamaSamplerInitTemp = b.bind("llama_sampler_init_temp", FunctionDescriptor.of(ADDRESS, JAVA_FLOAT));
        llamaSamplerInitDist = b.bind("llama_sampler_init_dist", FunctionDescriptor.of(ADDRESS, JAVA_INT));
        llamaChatApplyTemplate = b.bind("llama_chat_apply_template",
                FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS, JAVA_LONG, JAVA_BOOLEAN, ADDRESS, JAVA_INT));
        llamaGetMemory = b.bind("llama_get_memory", FunctionDescriptor.of(ADDRESS, ADDRESS));
        llamaMemorySeqRm = b.bind("llama_memory_seq_rm",
                FunctionDescriptor.of(JAVA_BOOLEAN, ADDRESS, JAVA_INT, JAVA_INT, JAVA_INT));
        llamaTokenize = b.bind("llama_tokenize", FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS, JAVA_INT,
                ADDRESS, JAVA_INT, JAVA_BOOLEAN, JAVA_BOOLEAN));
        llamaNCtx = b.bind("llama_n_ctx", FunctionDescriptor.of(JAVA_INT, ADDRESS));
        llamaBatchGetOne = b.bind("llama_batch_get_one", FunctionDescriptor.of(BATCH, ADDRESS, JAVA_INT));
        llamaDecode = b.bind("llama_decode", FunctionDescriptor.of(JAVA_INT, ADDRESS, BATCH));
        llamaSamplerSample = b.bind("llama_sampler_sample",
                FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS, JAVA_INT));
        llamaVocabIsEog = b.bind("llama_vocab_is_eog", FunctionDescriptor.of(JAVA_BOOLEAN, ADDRESS, JAVA_INT));
        llamaTokenToPiece = b.bind("llama_token_to_piece", FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT,
                ADDRESS, JAVA_INT, JAVA_INT, JAVA_BOOLEAN));
        llamaFree = b.bind("llama_free", FunctionDescriptor.ofVoid(ADDRESS));
        llamaModelFree = b.bind("llama_model_free", FunctionDescriptor.ofVoid(ADDRESS));
    }

    // ---- locating the libraries --------------------------------------------------------------

    /**
     * The folder holding the llama.cpp libraries: {@code override} when given, else the bundled
     * {@code native/llama/<platform>} found in the folder of this program's classes or jar, or in
     * one of its parents (the install folder).
     *
     * @param override a folder from the settings, or {@code null}/blank
     * @return the folder, or {@code null} when it holds no libllama
     */
    static Path resolveLibraryDir(final String override) {
        // An override without libllama yields null; it never falls back to the bundled folder.
        if (override != null && !override.isBlank()) {
            final Path dir = Path.of(override);
            return hasLibrary(dir) ? dir : null;
        }
        Path dir;
        try {
            // The location is the jar file or the classes folder; walking up from it reaches the
            // install folder.
            dir = Path.of(LlamaNative.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            return null;
        }
        // The search climbs parent by parent up to the filesystem root.
        for (; dir != null; dir = dir.getParent()) {
            final Path candidate = dir.resolve("native").resolve("llama").resolve(platformDirectory());
            if (hasLibrary(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    private static boolean hasLibrary(final Path dir) {
        return Files.isRegularFile(dir.resolve(System.mapLibraryName("llama")));
    }

    /**
     * The name of this platform's folder under {@code native/llama}, e.g. {@code linux-x86_64},
     * {@code linux-aarch64}, {@code macos-aarch64} or {@code windows-x86_64}.
     */
    static String platformDirectory() {
        final String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        final String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        // Other OS names are lowercased with spaces turned into hyphens, e.g. "Linux" becomes
        // "linux".
        final String osDir = os.startsWith("windows") ? "windows"
                : os.startsWith("mac") || os.startsWith("darwin") ? "macos" : os.replace(' ', '-');
        final String archDir = switch (arch) {
            case "amd64", "x86_64", "x64" -> "x86_64";
            case "aarch64", "arm64" -> "aarch64";
            // Architectures not listed are used as reported.
            default -> arch;
        };
        return osDir + "-" + archDir;
    }

    // ---- setup -------------------------------------------------------------------------------

    /** Route llama.cpp's (and ggml's) log output to a callback that drops it. */
    void silenceLogs() {
        try {
            final MethodHandle drop = MethodHandles.lookup().findStatic(LlamaNative.class, "dropLog",
                    MethodType.methodType(void.class, int.class, MemorySegment.class, MemorySegment.class));
            // The stub is freed with the arena, so the arena must stay open as long as llama.cpp
            // can log.
            final MemorySegment stub = Linker.nativeLinker().upcallStub(drop, LOG_CALLBACK, arena);
            // invokeExact needs the exact static types; MemorySegment.NULL is the callback's user
            // data.
            llamaLogSet.invokeExact(stub, MemorySegment.NULL);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * This is found by name and must keep the (int, MemorySegment, MemorySegment) signature of
     * LOG_CALLBACK.
     */
    private static void dropLog(final int level, final MemorySegment text, final MemorySegment userData) {
        // silenced
    }

    /** Load the ggml compute backends beside the libraries, then initialise llama.cpp. */
    void backendLoadAll() {
        try (Arena call = Arena.ofConfined()) {
            // The path's C string lives only in this call's arena.
            ggmlBackendLoadAllFromPath.invokeExact(call.allocateFrom(libDir.toString()));
            // The backends are loaded before llama_backend_init.
            llamaBackendInit.invokeExact();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * @return the model handle, or {@code NULL} when the file can't be loaded
     */
    MemorySegment loadModel(final Path gguf, final int gpuLayers) {
        try (Arena call = Arena.ofConfined()) {
            final MemorySegment params = (MemorySegment) llamaModelDefaultParams.invokeExact((SegmentAllocator) call);
            // Only the GPU layer count changes; every other field keeps llama.cpp's defaults.
            params.set(JAVA_INT, N_GPU_LAYERS, gpuLayers);
            // The params struct is passed by value; its memory in the call arena need only last
            // for the call.
            return (MemorySegment) llamaModelLoadFromFile.invokeExact(
                    call.allocateFrom(gguf.toAbsolutePath().toString()), params);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    MemorySegment vocabOf(final MemorySegment model) {
        try {
            return (MemorySegment) llamaModelGetVocab.invokeExact(model);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * @return the model's default chat template (a C string), or {@code NULL} when it has none
     */
    MemorySegment chatTemplate(final MemorySegment model) {
        try {
            // A NULL name asks for the model's default template.
            return (MemorySegment) llamaModelChatTemplate.invokeExact(model, MemorySegment.NULL);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * A context of {@code nCtx} tokens whose batch holds a whole context, so a prompt is decoded
     * in one call.
     *
     * @return the context handle, or {@code NULL} on failure
     */
    MemorySegment createContext(final MemorySegment model, final int nCtx, final int nThreads) {
        try (Arena call = Arena.ofConfined()) {
            final MemorySegment params =
                    (MemorySegment) llamaContextDefaultParams.invokeExact((SegmentAllocator) call);
            params.set(JAVA_INT, N_CTX, nCtx);
            // Setting n_batch to the context size lets a prompt filling the whole context go
            // through one decode call.
            params.set(JAVA_INT, N_BATCH, nCtx);
            params.set(JAVA_INT, N_THREADS, nThreads);
            params.set(JAVA_INT, N_THREADS_BATCH, nThreads);
            return (MemorySegment) llamaInitFromModel.invokeExact(model, params);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /** A chain of min-p, temperature and a seeded random draw. */
    MemorySegment createSampler(final float temp, final float minP, final int seed) {
        try (Arena call = Arena.ofConfined()) {
            final MemorySegment params =
                    (MemorySegment) llamaSamplerChainDefaultParams.invokeExact((SegmentAllocator) call);
            // The samplers run in the order added: min-p trims, temperature scales, then the
            // seeded draw picks the token, so the draw must come last.
            final MemorySegment chain = (MemorySegment) llamaSamplerChainInit.invokeExact(params);
            // The 1L is the minimum number of candidates min-p keeps.
            llamaSamplerChainAdd.invokeExact(chain, (MemorySegment) llamaSamplerInitMinP.invokeExact(minP, 1L));
            llamaSamplerChainAdd.invokeExact(chain, (MemorySegment) llamaSamplerInitTemp.invokeExact(temp));
            llamaSamplerChainAdd.invokeExact(chain, (MemorySegment) llamaSamplerInitDist.invokeExact(seed));
            return chain;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // ---- prompting ---------------------------------------------------------------------------

    /**
     * Render a conversation with the model's template.
     *
     * @param addAssistant end with the opener of the assistant's turn
     */
    String applyChatTemplate(final MemorySegment tmpl, final String[] roles, final String[] contents,
            final boolean addAssistant) {
        try (Arena call = Arena.ofConfined()) {
            // One contiguous C array of roles.length structs; roles and contents must have the
            // same length.
            final MemorySegment messages = call.allocate(CHAT_MESSAGE, roles.length);
            int size = 0;
            for (int i = 0; i < roles.length; i++) {
                final MemorySegment m = messages.asSlice(i * CHAT_MESSAGE.byteSize(), CHAT_MESSAGE);
                m.set(ADDRESS, 0, call.allocateFrom(roles[i]));
                m.set(ADDRESS, ADDRESS.byteSize(), call.allocateFrom(contents[i]));
                // Counting chars, not UTF-8 bytes, gives only an estimate, and the retry below
                // covers any shortfall.
                size += roles[i].length() + contents[i].length();
            }
            // llama.h suggests twice the characters of all messages; the call says when it needs more.
            int length = Math.max(256, 2 * size);
            MemorySegment buf = call.allocate(length);
            int n = (int) llamaChatApplyTemplate.invokeExact(tmpl, messages, (long) roles.length, addAssistant,
                    buf, length);
            // The return value is the full length needed, so one retry with exactly that size
            // suffices.
            if (n > length) {
                length = n;
                buf = call.allocate(length);
                n = (int) llamaChatApplyTemplate.invokeExact(tmpl, messages, (long) roles.length, addAssistant,
                        buf, length);
            }
            if (n < 0) {
                throw new IllegalStateException("The model's chat template is not supported.");
            }
            // Exactly n bytes are read; no terminating NUL is relied on.
            return new String(buf.asSlice(0, n).toArray(JAVA_BYTE),
                    StandardCharsets.UTF_8);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    MemorySegment memoryOf(final MemorySegment ctx) {
        try {
            return (MemorySegment) llamaGetMemory.invokeExact(ctx);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Remove the positions {@code [p0, p1)} of a sequence from the context's memory; a negative
     * {@code p0}/{@code p1} means from the start / to the end, and {@code seqId} -1 every sequence.
     *
     * @return whether the positions were removed
     */
    boolean sequenceRemove(final MemorySegment memory, final int p0, final int p1, final int seqId) {
        try {
            // The native order is (memory, seq_id, p0, p1), unlike this method's parameters.
            return (boolean) llamaMemorySeqRm.invokeExact(memory, seqId, p0, p1);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * @param addSpecial add the tokens the model wants around a text (e.g. BOS)
     */
    int[] tokenize(final MemorySegment vocab, final String text, final boolean addSpecial, final Arena call) {
        try {
            final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            // At least one byte is allocated, so empty text still has a segment to pass.
            final MemorySegment in = call.allocate(Math.max(1, bytes.length));
            MemorySegment.copy(bytes, 0, in, JAVA_BYTE, 0, bytes.length);
            // Room for one token per byte plus two special tokens, e.g. "hello" gets 7 slots.
            int max = bytes.length + 2;
            MemorySegment out = call.allocate(JAVA_INT, max);
            // Special-token text in the rendered template (e.g. the turn markers) is parsed as such.
            int n = (int) llamaTokenize.invokeExact(vocab, in, bytes.length, out, max, addSpecial, true);
            if (n < 0) {
                // negative: the number of tokens needed
                max = -n;
                out = call.allocate(JAVA_INT, max);
                n = (int) llamaTokenize.invokeExact(vocab, in, bytes.length, out, max, addSpecial, true);
            }
            if (n < 0) {
                throw new IllegalStateException("The prompt could not be tokenized.");
            }
            // Only the n tokens written are copied out.
            return out.asSlice(0, n * JAVA_INT.byteSize()).toArray(JAVA_INT);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    int contextSize(final MemorySegment ctx) {
        try {
            return (int) llamaNCtx.invokeExact(ctx);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Append tokens to the context (one sequence, positions following on).
     *
     * @return 0 on success; 1 when the context is full; negative on an error
     */
    int decodeTokens(final MemorySegment ctx, final int[] tokens, final Arena call) {
        try {
            // The batch points into ids, so the call arena must outlive the decode.
            final MemorySegment ids = call.allocateFrom(JAVA_INT, tokens);
            final MemorySegment batch = (MemorySegment) llamaBatchGetOne.invokeExact(
                    (SegmentAllocator) call, ids, tokens.length);
            return (int) llamaDecode.invokeExact(ctx, batch);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /** Sample the next token from the logits of the last decoded token. */
    int sample(final MemorySegment sampler, final MemorySegment ctx) {
        try {
            // Index -1 samples from the logits of the last token in the batch.
            return (int) llamaSamplerSample.invokeExact(sampler, ctx, -1);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    boolean isEndOfGeneration(final MemorySegment vocab, final int token) {
        try {
            return (boolean) llamaVocabIsEog.invokeExact(vocab, token);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /** The text of one token; control tokens give none. */
    String tokenText(final MemorySegment vocab, final int token, final Arena call) {
        try {
            int length = 64;
            MemorySegment buf = call.allocate(length);
            // Start with 64 bytes and strip no leading spaces; special false makes control tokens
            // render as nothing.
            int n = (int) llamaTokenToPiece.invokeExact(vocab, token, buf, length, 0, false);
            if (n < 0) {
                length = -n;
                buf = call.allocate(length);
                n = (int) llamaTokenToPiece.invokeExact(vocab, token, buf, length, 0, false);
            }
            // A result of 0 (or still negative) yields the empty string.
            return n <= 0 ? "" : new String(buf.asSlice(0, n).toArray(JAVA_BYTE),
                    StandardCharsets.UTF_8);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    void freeContext(final MemorySegment ctx) {
        try {
            llamaFree.invokeExact(ctx);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    void freeModel(final MemorySegment model) {
        try {
            llamaModelFree.invokeExact(model);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // ---- helpers -----------------------------------------------------------------------------

    private static long offset(final StructLayout layout, final String field) {
        return layout.byteOffset(MemoryLayout.PathElement.groupElement(field));
    }

    /**
     * Returning instead of throwing lets callers write "throw rethrow(t)". Errors propagate
     * unchanged, and checked throwables are wrapped with their message and cause.
     */
    private static RuntimeException rethrow(final Throwable t) {
        if (t instanceof RuntimeException r) {
            return r;
        }
        if (t instanceof Error e) {
            throw e;
        }
        return new IllegalStateException(t.getMessage(), t);
    }
}
