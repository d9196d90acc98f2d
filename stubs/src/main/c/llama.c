/*
 * STAND-IN for llama.cpp (libllama, plus the one ggml call agr makes), which is not packaged here
 * and no registry serves. It exports the C functions that com.jalsalix.agr.ai.LlamaNative binds,
 * with the signatures and struct layouts of llama.h of llama.cpp b6000, and does their work in
 * the plainest real form:
 *  - the model file is text: "key=value" header lines (tokenizer.chat_template holds the chat
 *    template) up to a line "---", then a corpus of conversations written with chatml turn
 *    markers (see stubs/models/hogan-tiny.txt);
 *  - tokens are the 256 byte values plus three special tokens, <|im_start|>, <|im_end|> and
 *    <|endoftext|>; the last two end a generation; there is no BOS;
 *  - llama_chat_apply_template renders chatml templates (known, as llama.cpp knows them, by their
 *    <|im_start|> marker) from the messages, and refuses others with -1;
 *  - the model's next-token distribution is an unbounded n-gram over the corpus: the counts of the
 *    tokens that follow every corpus place matching the longest suffix of the context (at most
 *    MAX_MATCH tokens) become logits log(count); the sampler chain applies min-p, temperature and a
 *    draw from its seeded random generator. A reply is thus computed from the prompt and the file.
 * There are no compute backends: everything runs in this file on the calling thread.
 * Built by 002_jalsalix/pom.xml with gcc into target/native/llama/<platform>/libllama.so.
 */
#include <math.h>
#include <stdarg.h>
#include <stdbool.h>
#include <stddef.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef int32_t llama_token;
typedef int32_t llama_pos;
typedef int32_t llama_seq_id;

enum ggml_log_level {
    GGML_LOG_LEVEL_NONE = 0, GGML_LOG_LEVEL_DEBUG = 1, GGML_LOG_LEVEL_INFO = 2,
    GGML_LOG_LEVEL_WARN = 3, GGML_LOG_LEVEL_ERROR = 4, GGML_LOG_LEVEL_CONT = 5,
};
typedef void (*ggml_log_callback)(enum ggml_log_level level, const char * text, void * user_data);

/* ---- llama.h (b6000) structs, laid out as LlamaNative reads them ---------------------------- */

struct llama_model_params {
    void * devices;
    const void * tensor_buft_overrides;
    int32_t n_gpu_layers;
    int32_t split_mode;
    int32_t main_gpu;
    const float * tensor_split;
    void * progress_callback;
    void * progress_callback_user_data;
    const void * kv_overrides;
    bool vocab_only;
    bool use_mmap;
    bool use_mlock;
    bool check_tensors;
    bool use_extra_bufts;
};

struct llama_context_params {
    uint32_t n_ctx;
    uint32_t n_batch;
    uint32_t n_ubatch;
    uint32_t n_seq_max;
    int32_t n_threads;
    int32_t n_threads_batch;
    int32_t rope_scaling_type;
    int32_t pooling_type;
    int32_t attention_type;
    float rope_freq_base;
    float rope_freq_scale;
    float yarn_ext_factor;
    float yarn_attn_factor;
    float yarn_beta_fast;
    float yarn_beta_slow;
    uint32_t yarn_orig_ctx;
    float defrag_thold;
    void * cb_eval;
    void * cb_eval_user_data;
    int32_t type_k;
    int32_t type_v;
    void * abort_callback;
    void * abort_callback_data;
    bool embeddings;
    bool offload_kqv;
    bool flash_attn;
    bool no_perf;
    bool op_offload;
    bool swa_full;
    bool kv_unified;
};

struct llama_sampler_chain_params {
    bool no_perf;
};

typedef struct llama_batch {
    int32_t n_tokens;
    llama_token * token;
    float * embd;
    llama_pos * pos;
    int32_t * n_seq_id;
    llama_seq_id ** seq_id;
    int8_t * logits;
} llama_batch;

typedef struct llama_chat_message {
    const char * role;
    const char * content;
} llama_chat_message;

typedef struct llama_token_data {
    llama_token id;
    float logit;
    float p;
} llama_token_data;

typedef struct llama_token_data_array {
    llama_token_data * data;
    size_t size;
    int64_t selected;
    bool sorted;
} llama_token_data_array;

/* ---- this stand-in's own handles ------------------------------------------------------------ */

#define N_BYTES 256
#define N_SPECIAL 3
#define N_VOCAB (N_BYTES + N_SPECIAL)
#define TOKEN_IM_START (N_BYTES + 0)
#define TOKEN_IM_END (N_BYTES + 1)
#define TOKEN_EOT (N_BYTES + 2)
#define MAX_MATCH 64
#define DEFAULT_N_CTX 4096

static const char * const SPECIAL[N_SPECIAL] = { "<|im_start|>", "<|im_end|>", "<|endoftext|>" };

struct llama_vocab {
    int32_t n_tokens;
};

struct llama_model {
    struct llama_vocab vocab;
    char * chat_template;
    llama_token * corpus;
    int32_t n_corpus;
};

struct llama_context;

struct llama_memory_i {
    struct llama_context * ctx;
};
typedef struct llama_memory_i * llama_memory_t;

struct llama_context {
    const struct llama_model * model;
    uint32_t n_ctx;
    uint32_t n_batch;
    llama_token * tokens;
    int32_t n_past;
    struct llama_memory_i memory;
};

enum sampler_kind { SAMPLER_CHAIN, SAMPLER_MIN_P, SAMPLER_TEMP, SAMPLER_DIST };

struct llama_sampler {
    enum sampler_kind kind;
    float value;
    size_t min_keep;
    uint64_t rng;
    struct llama_sampler ** items;
    int32_t n_items;
};

/* ---- logging -------------------------------------------------------------------------------- */

static ggml_log_callback log_callback = NULL;
static void * log_user_data = NULL;

static void log_msg(enum ggml_log_level level, const char * fmt, ...) {
    char text[512];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(text, sizeof text, fmt, ap);
    va_end(ap);
    if (log_callback) {
        log_callback(level, text, log_user_data);
    } else {
        fputs(text, stderr);
    }
}

void llama_log_set(ggml_log_callback callback, void * user_data) {
    log_callback = callback;
    log_user_data = user_data;
}

void ggml_backend_load_all_from_path(const char * dir_path) {
    log_msg(GGML_LOG_LEVEL_INFO, "ggml_backend_load_all_from_path: %s: no backend modules, the stand-in computes in plain C\n",
            dir_path ? dir_path : "(null)");
}

void llama_backend_init(void) {
}

/* ---- vocabulary ----------------------------------------------------------------------------- */

/* Tokens of text[0..len) into out (when not NULL, at most max); returns how many there are. */
static int32_t tokenize_into(const char * text, int32_t len, llama_token * out, int32_t max, bool parse_special) {
    int32_t n = 0;
    for (int32_t i = 0; i < len;) {
        llama_token t = (unsigned char) text[i];
        int32_t step = 1;
        for (int s = 0; parse_special && s < N_SPECIAL; s++) {
            const int32_t sl = (int32_t) strlen(SPECIAL[s]);
            if (len - i >= sl && memcmp(text + i, SPECIAL[s], sl) == 0) {
                t = N_BYTES + s;
                step = sl;
                break;
            }
        }
        if (out && n < max) {
            out[n] = t;
        }
        n++;
        i += step;
    }
    return n;
}

int32_t llama_tokenize(const struct llama_vocab * vocab, const char * text, int32_t text_len, llama_token * tokens,
        int32_t n_tokens_max, bool add_special, bool parse_special) {
    (void) vocab;
    (void) add_special; /* this vocabulary adds no BOS/EOS around a text */
    const int32_t n = tokenize_into(text, text_len, NULL, 0, parse_special);
    if (n > n_tokens_max) {
        return -n;
    }
    return tokenize_into(text, text_len, tokens, n_tokens_max, parse_special);
}

bool llama_vocab_is_eog(const struct llama_vocab * vocab, llama_token token) {
    (void) vocab;
    return token == TOKEN_IM_END || token == TOKEN_EOT;
}

int32_t llama_token_to_piece(const struct llama_vocab * vocab, llama_token token, char * buf, int32_t length,
        int32_t lstrip, bool special) {
    (void) vocab;
    char byte;
    const char * piece;
    int32_t n;
    if (token < 0 || token >= N_VOCAB) {
        return 0;
    }
    if (token >= N_BYTES) {
        if (!special) {
            return 0; /* control tokens are shown only when asked for */
        }
        piece = SPECIAL[token - N_BYTES];
        n = (int32_t) strlen(piece);
    } else {
        byte = (char) token;
        piece = &byte;
        n = 1;
    }
    while (lstrip > 0 && n > 0 && *piece == ' ') {
        piece++;
        n--;
        lstrip--;
    }
    if (n > length) {
        return -n;
    }
    memcpy(buf, piece, n);
    return n;
}

/* ---- model ---------------------------------------------------------------------------------- */

struct llama_model_params llama_model_default_params(void) {
    struct llama_model_params p;
    memset(&p, 0, sizeof p);
    p.split_mode = 1; /* LLAMA_SPLIT_MODE_LAYER */
    p.use_mmap = true;
    p.use_extra_bufts = true;
    return p;
}

struct llama_model * llama_model_load_from_file(const char * path_model, struct llama_model_params params) {
    FILE * f = fopen(path_model, "rb");
    if (!f) {
        log_msg(GGML_LOG_LEVEL_ERROR, "llama_model_load_from_file: cannot open %s\n", path_model);
        return NULL;
    }
    fseek(f, 0, SEEK_END);
    const long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    char * text = malloc(size + 1);
    const size_t got = fread(text, 1, size, f);
    fclose(f);
    text[got] = '\0';

    char * tmpl = NULL;
    const char * corpus = NULL;
    for (char * line = text; *line;) {
        char * end = strchr(line, '\n');
        char * next = end ? end + 1 : line + strlen(line);
        size_t len = end ? (size_t) (end - line) : strlen(line);
        if (len > 0 && line[len - 1] == '\r') {
            len--;
        }
        if (len == 3 && memcmp(line, "---", 3) == 0) {
            corpus = next;
            break;
        }
        const char * key = "tokenizer.chat_template=";
        if (len > strlen(key) && memcmp(line, key, strlen(key)) == 0) {
            free(tmpl);
            tmpl = strndup(line + strlen(key), len - strlen(key));
        }
        line = next;
    }
    const int32_t n = corpus ? tokenize_into(corpus, (int32_t) strlen(corpus), NULL, 0, true) : 0;
    if (n < 2) {
        log_msg(GGML_LOG_LEVEL_ERROR, "llama_model_load_from_file: %s is not a model file of this stand-in\n", path_model);
        free(tmpl);
        free(text);
        return NULL;
    }

    struct llama_model * model = calloc(1, sizeof *model);
    model->vocab.n_tokens = N_VOCAB;
    model->chat_template = tmpl;
    model->corpus = malloc(sizeof(llama_token) * n);
    model->n_corpus = tokenize_into(corpus, (int32_t) strlen(corpus), model->corpus, n, true);
    free(text);
    log_msg(GGML_LOG_LEVEL_INFO, "llama_model_load_from_file: %s: %d corpus tokens, %s chat template, %d GPU layers asked, none used\n",
            path_model, model->n_corpus, tmpl ? "a" : "no", params.n_gpu_layers);
    return model;
}

void llama_model_free(struct llama_model * model) {
    if (model) {
        free(model->chat_template);
        free(model->corpus);
        free(model);
    }
}

const struct llama_vocab * llama_model_get_vocab(const struct llama_model * model) {
    return &model->vocab;
}

const char * llama_model_chat_template(const struct llama_model * model, const char * name) {
    /* this model file holds only the default template */
    return name ? NULL : model->chat_template;
}

int32_t llama_chat_apply_template(const char * tmpl, const struct llama_chat_message * chat, size_t n_msg,
        bool add_ass, char * buf, int32_t length) {
    if (tmpl && !strstr(tmpl, "<|im_start|>") && strcmp(tmpl, "chatml") != 0) {
        return -1;
    }
    size_t total = add_ass ? strlen("<|im_start|>assistant\n") : 0;
    for (size_t i = 0; i < n_msg; i++) {
        total += strlen("<|im_start|>") + strlen(chat[i].role) + 1 + strlen(chat[i].content) + strlen("<|im_end|>\n");
    }
    char * out = malloc(total + 1);
    char * p = out;
    for (size_t i = 0; i < n_msg; i++) {
        p += sprintf(p, "<|im_start|>%s\n%s<|im_end|>\n", chat[i].role, chat[i].content);
    }
    if (add_ass) {
        p += sprintf(p, "<|im_start|>assistant\n");
    }
    if (buf && length > 0) {
        memcpy(buf, out, total < (size_t) length ? total : (size_t) length);
    }
    free(out);
    return (int32_t) total;
}

/* ---- context and memory --------------------------------------------------------------------- */

struct llama_context_params llama_context_default_params(void) {
    struct llama_context_params p;
    memset(&p, 0, sizeof p);
    p.n_ctx = 512;
    p.n_batch = 2048;
    p.n_ubatch = 512;
    p.n_seq_max = 1;
    p.n_threads = 4;
    p.n_threads_batch = 4;
    p.rope_scaling_type = -1;
    p.pooling_type = -1;
    p.attention_type = -1;
    p.yarn_ext_factor = -1.0f;
    p.yarn_attn_factor = 1.0f;
    p.yarn_beta_fast = 32.0f;
    p.yarn_beta_slow = 1.0f;
    p.defrag_thold = -1.0f;
    p.type_k = 1; /* GGML_TYPE_F16 */
    p.type_v = 1;
    p.offload_kqv = true;
    p.op_offload = true;
    p.swa_full = true;
    return p;
}

struct llama_context * llama_init_from_model(struct llama_model * model, struct llama_context_params params) {
    struct llama_context * ctx = calloc(1, sizeof *ctx);
    ctx->model = model;
    ctx->n_ctx = params.n_ctx ? params.n_ctx : DEFAULT_N_CTX;
    ctx->n_batch = params.n_batch < ctx->n_ctx ? params.n_batch : ctx->n_ctx;
    ctx->tokens = malloc(sizeof(llama_token) * ctx->n_ctx);
    ctx->memory.ctx = ctx;
    log_msg(GGML_LOG_LEVEL_INFO, "llama_init_from_model: n_ctx = %u, n_batch = %u, %d threads asked, one used\n",
            ctx->n_ctx, ctx->n_batch, params.n_threads);
    return ctx;
}

void llama_free(struct llama_context * ctx) {
    if (ctx) {
        free(ctx->tokens);
        free(ctx);
    }
}

uint32_t llama_n_ctx(const struct llama_context * ctx) {
    return ctx->n_ctx;
}

llama_memory_t llama_get_memory(const struct llama_context * ctx) {
    return (llama_memory_t) &ctx->memory;
}

bool llama_memory_seq_rm(llama_memory_t mem, llama_seq_id seq_id, llama_pos p0, llama_pos p1) {
    struct llama_context * ctx = mem->ctx;
    if (seq_id > 0) {
        return false; /* one sequence only: 0, or -1 for any */
    }
    if (p0 < 0) {
        p0 = 0;
    }
    if (p1 < 0 || p1 > ctx->n_past) {
        p1 = ctx->n_past;
    }
    if (p0 < p1) {
        memmove(ctx->tokens + p0, ctx->tokens + p1, sizeof(llama_token) * (ctx->n_past - p1));
        ctx->n_past -= p1 - p0;
    }
    return true;
}

struct llama_batch llama_batch_get_one(llama_token * tokens, int32_t n_tokens) {
    struct llama_batch batch = { n_tokens, tokens, NULL, NULL, NULL, NULL, NULL };
    return batch;
}

/* Appends the batch's tokens to the one sequence; returns 1 when they don't fit, < 0 on an error. */
int32_t llama_decode(struct llama_context * ctx, struct llama_batch batch) {
    if (batch.n_tokens <= 0 || !batch.token) {
        log_msg(GGML_LOG_LEVEL_ERROR, "llama_decode: the batch holds no tokens\n");
        return -1;
    }
    if ((uint32_t) batch.n_tokens > ctx->n_batch) {
        log_msg(GGML_LOG_LEVEL_ERROR, "llama_decode: %d tokens exceed n_batch %u\n", batch.n_tokens, ctx->n_batch);
        return -1;
    }
    for (int32_t i = 0; i < batch.n_tokens; i++) {
        if (batch.token[i] < 0 || batch.token[i] >= N_VOCAB) {
            log_msg(GGML_LOG_LEVEL_ERROR, "llama_decode: invalid token %d\n", batch.token[i]);
            return -1;
        }
    }
    if ((uint32_t) (ctx->n_past + batch.n_tokens) > ctx->n_ctx) {
        return 1;
    }
    memcpy(ctx->tokens + ctx->n_past, batch.token, sizeof(llama_token) * batch.n_tokens);
    ctx->n_past += batch.n_tokens;
    return 0;
}

/* ---- the model's next-token counts ---------------------------------------------------------- */

/* Counts of the corpus tokens that follow the longest match of the end of ctx[0..n). */
static void next_counts(const struct llama_model * m, const llama_token * ctx, int32_t n, int32_t * counts) {
    int32_t best = 0;
    memset(counts, 0, sizeof(int32_t) * N_VOCAB);
    for (int32_t j = 1; j < m->n_corpus; j++) {
        int32_t len = 0;
        while (len < MAX_MATCH && len < n && len < j && ctx[n - 1 - len] == m->corpus[j - 1 - len]) {
            len++;
        }
        if (len > best) {
            best = len;
            memset(counts, 0, sizeof(int32_t) * N_VOCAB);
        }
        if (len == best) {
            counts[m->corpus[j]]++;
        }
    }
}

/* ---- samplers ------------------------------------------------------------------------------- */

static struct llama_sampler * sampler_new(enum sampler_kind kind) {
    struct llama_sampler * s = calloc(1, sizeof *s);
    s->kind = kind;
    return s;
}

struct llama_sampler_chain_params llama_sampler_chain_default_params(void) {
    struct llama_sampler_chain_params p = { true };
    return p;
}

struct llama_sampler * llama_sampler_chain_init(struct llama_sampler_chain_params params) {
    (void) params;
    return sampler_new(SAMPLER_CHAIN);
}

void llama_sampler_chain_add(struct llama_sampler * chain, struct llama_sampler * smpl) {
    chain->items = realloc(chain->items, sizeof *chain->items * (chain->n_items + 1));
    chain->items[chain->n_items++] = smpl;
}

struct llama_sampler * llama_sampler_init_min_p(float p, size_t min_keep) {
    struct llama_sampler * s = sampler_new(SAMPLER_MIN_P);
    s->value = p;
    s->min_keep = min_keep;
    return s;
}

struct llama_sampler * llama_sampler_init_temp(float t) {
    struct llama_sampler * s = sampler_new(SAMPLER_TEMP);
    s->value = t;
    return s;
}

struct llama_sampler * llama_sampler_init_dist(uint32_t seed) {
    struct llama_sampler * s = sampler_new(SAMPLER_DIST);
    s->rng = seed;
    return s;
}

/* splitmix64, a uniform draw in [0, 1) */
static double next_uniform(uint64_t * state) {
    uint64_t z = (*state += 0x9E3779B97F4A7C15ULL);
    z = (z ^ (z >> 30)) * 0xBF58476D1CE4E5B9ULL;
    z = (z ^ (z >> 27)) * 0x94D049BB133111EBULL;
    z ^= z >> 31;
    return (double) (z >> 11) / 9007199254740992.0;
}

static int by_logit_desc(const void * a, const void * b) {
    const float la = ((const llama_token_data *) a)->logit;
    const float lb = ((const llama_token_data *) b)->logit;
    return la < lb ? 1 : la > lb ? -1 : 0;
}

static void sampler_apply(struct llama_sampler * s, llama_token_data_array * cur) {
    switch (s->kind) {
    case SAMPLER_CHAIN:
        for (int32_t i = 0; i < s->n_items; i++) {
            sampler_apply(s->items[i], cur);
        }
        break;
    case SAMPLER_MIN_P: {
        /* keep the tokens whose probability is at least p times the most likely one's */
        if (s->value <= 0.0f || cur->size <= 1) {
            break;
        }
        if (!cur->sorted) {
            qsort(cur->data, cur->size, sizeof *cur->data, by_logit_desc);
            cur->sorted = true;
        }
        const float min_logit = cur->data[0].logit + logf(s->value);
        size_t keep = 1;
        while (keep < cur->size && cur->data[keep].logit >= min_logit) {
            keep++;
        }
        cur->size = keep < s->min_keep ? (s->min_keep < cur->size ? s->min_keep : cur->size) : keep;
        break;
    }
    case SAMPLER_TEMP: {
        /* a temperature of 0 or less keeps only the most likely token */
        size_t top = 0;
        for (size_t i = 1; i < cur->size; i++) {
            top = cur->data[i].logit > cur->data[top].logit ? i : top;
        }
        for (size_t i = 0; i < cur->size; i++) {
            cur->data[i].logit = s->value > 0.0f ? cur->data[i].logit / s->value
                    : i == top ? cur->data[i].logit : -INFINITY;
        }
        break;
    }
    case SAMPLER_DIST: {
        float max = -INFINITY;
        double sum = 0.0;
        for (size_t i = 0; i < cur->size; i++) {
            max = cur->data[i].logit > max ? cur->data[i].logit : max;
        }
        for (size_t i = 0; i < cur->size; i++) {
            cur->data[i].p = expf(cur->data[i].logit - max);
            sum += cur->data[i].p;
        }
        const double r = next_uniform(&s->rng) * sum;
        double acc = 0.0;
        cur->selected = (int64_t) cur->size - 1;
        for (size_t i = 0; i < cur->size; i++) {
            acc += cur->data[i].p;
            if (r < acc) {
                cur->selected = (int64_t) i;
                break;
            }
        }
        break;
    }
    }
}

llama_token llama_sampler_sample(struct llama_sampler * smpl, struct llama_context * ctx, int32_t idx) {
    int32_t counts[N_VOCAB];
    llama_token_data data[N_VOCAB];
    const int32_t n = idx < 0 ? ctx->n_past : (idx + 1 < ctx->n_past ? idx + 1 : ctx->n_past);
    next_counts(ctx->model, ctx->tokens, n, counts);
    llama_token_data_array cur = { data, 0, -1, false };
    for (llama_token t = 0; t < N_VOCAB; t++) {
        if (counts[t] > 0) {
            data[cur.size++] = (llama_token_data) { t, logf((float) counts[t]), 0.0f };
        }
    }
    sampler_apply(smpl, &cur);
    if (cur.selected < 0) {
        /* no drawing sampler in the chain: the most likely token */
        cur.selected = 0;
        for (size_t i = 1; i < cur.size; i++) {
            cur.selected = data[i].logit > data[cur.selected].logit ? (int64_t) i : cur.selected;
        }
    }
    return data[cur.selected].id;
}
