/*
 * Stand-in for the operator's server, on libre: its SIP registrar, a call answerer and the
 * balance URL, for the accounts in a file of "pin password balance" lines.
 *   server SIP_PORT HTTP_PORT ACCOUNTS [ANSWER_MS]
 * Listens on loopback (port 0 takes a free one) and prints "sip PORT http PORT" when ready.
 * REGISTER: digest auth; an unknown pin or a wrong password gets 403 Forbidden.
 * INVITE: 180 Ringing, then 200 OK with SDP after ANSWER_MS (default 300); BYE and CANCEL end it.
 * HTTP GET or POST on /balance with key=base64("{code:..,pin:'..',password:'..'}"), URL-encoded:
 * the pin's balance in base64.
 */
#include <stdlib.h>
#include <string.h>
#include <re.h>

#define REALM "operator"
#define BALANCE_PATH "/balance"

struct account {
  char pin[32], pass[64], balance[32];
};

struct call {
  struct le le;
  struct sipsess *sess;
  struct tmr tmr;
};

static struct account accounts[64];
static int naccounts;
static struct sip *sip;
static struct sipsess_sock *sess_sock;
static struct list calls;
static struct sa laddr;
static char nonce[33];
static uint32_t answer_ms = 300;

static const struct account *account_find(const struct pl *pin)
{
  int i;
  for (i = 0; i < naccounts; i++) {
    if (!pl_strcmp(pin, accounts[i].pin))
      return &accounts[i];
  }
  return NULL;
}

static int load_accounts(const char *path)
{
  char line[256];
  FILE *f = fopen(path, "r");
  if (!f)
    return errno;
  while (naccounts < 64 && fgets(line, sizeof(line), f)) {
    struct account *a = &accounts[naccounts];
    if (line[0] != '#' && sscanf(line, "%31s %63s %31s", a->pin, a->pass, a->balance) == 3)
      naccounts++;
  }
  fclose(f);
  return 0;
}

static void handle_register(const struct sip_msg *msg)
{
  const struct sip_hdr *auth = sip_msg_hdr(msg, SIP_HDR_AUTHORIZATION);
  const struct sip_hdr *contact = sip_msg_hdr(msg, SIP_HDR_CONTACT);
  struct httpauth_digest_resp resp;
  const struct account *acc;
  struct pl uri, exp;
  uint8_t ha1[16];
  uint32_t expires = 3600;

  if (!auth || httpauth_digest_response_decode(&resp, &auth->val)
      || pl_strcmp(&resp.nonce, nonce)) {
    sip_replyf(sip, msg, 401, "Unauthorized", "WWW-Authenticate: Digest realm=\"" REALM
               "\", nonce=\"%s\", algorithm=MD5\r\nContent-Length: 0\r\n\r\n", nonce);
    return;
  }
  acc = account_find(&resp.username);
  if (!acc || md5_printf(ha1, "%r:%r:%s", &resp.username, &resp.realm, acc->pass)
      || httpauth_digest_response_auth(&resp, &msg->met, ha1)) {
    sip_reply(sip, msg, 403, "Forbidden");
    return;
  }
  if (contact && !msg_param_decode(&contact->val, "expires", &exp))
    expires = pl_u32(&exp);
  else if (pl_isset(&msg->expires))
    expires = pl_u32(&msg->expires);
  if (!contact || !expires || re_regex(contact->val.p, contact->val.l, "<[^>]+>", &uri)) {
    sip_reply(sip, msg, 200, "OK");
    return;
  }
  sip_replyf(sip, msg, 200, "OK", "Contact: <%r>;expires=%u\r\nExpires: %u\r\n"
             "Content-Length: 0\r\n\r\n", &uri, expires, expires);
}

static bool request_handler(const struct sip_msg *msg, void *arg)
{
  (void)arg;
  if (pl_strcmp(&msg->met, "REGISTER"))
    return false;
  handle_register(msg);
  return true;
}

static struct mbuf *sdp_make(void)
{
  struct mbuf *mb = mbuf_alloc(256);
  if (!mb)
    return NULL;
  mbuf_printf(mb, "v=0\r\no=- %u 1 IN IP4 %j\r\ns=-\r\nc=IN IP4 %j\r\nt=0 0\r\n"
              "m=audio %u RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n",
              rand_u32(), &laddr, &laddr, sa_port(&laddr) + 2);
  mb->pos = 0;
  return mb;
}

static void call_destructor(void *arg)
{
  struct call *c = arg;
  tmr_cancel(&c->tmr);
  list_unlink(&c->le);
  mem_deref(c->sess);
}

static int offer_handler(struct mbuf **descp, const struct sip_msg *msg, void *arg)
{
  (void)msg;
  (void)arg;
  *descp = sdp_make();
  return *descp ? 0 : ENOMEM;
}

static int answer_handler(const struct sip_msg *msg, void *arg)
{
  (void)msg;
  (void)arg;
  return 0;
}

static void estab_handler(const struct sip_msg *msg, void *arg)
{
  (void)msg;
  (void)arg;
}

static void close_handler(int err, const struct sip_msg *msg, void *arg)
{
  (void)err;
  (void)msg;
  mem_deref(arg);
}

static void answer_timer(void *arg)
{
  struct call *c = arg;
  struct mbuf *sdp = sdp_make();
  if (!sdp || sipsess_answer(c->sess, 200, "OK", sdp, ""))
    mem_deref(c);
  mem_deref(sdp);
}

static void conn_handler(const struct sip_msg *msg, void *arg)
{
  struct call *c = mem_zalloc(sizeof(*c), call_destructor);
  (void)arg;
  if (!c || sipsess_accept(&c->sess, sess_sock, msg, 180, "Ringing", "operator",
                           "application/sdp", NULL, NULL, NULL, false, offer_handler,
                           answer_handler, estab_handler, NULL, NULL, close_handler, c, "")) {
    mem_deref(c);
    sip_treply(NULL, sip, msg, 500, "Server Error");
    return;
  }
  list_append(&calls, &c->le, c);
  tmr_start(&c->tmr, answer_ms, answer_timer, c);
}

static int hexval(char c)
{
  return c <= '9' ? c - '0' : (c | 0x20) - 'a' + 10;
}

/* URL-decodes src into dst, leaving out white space (Base64.DEFAULT ends lines). */
static size_t url_decode(const struct pl *src, char *dst, size_t size)
{
  size_t i, n = 0;
  for (i = 0; i < src->l && n + 1 < size; i++) {
    char c = src->p[i];
    if (c == '%' && i + 2 < src->l) {
      c = (char)(hexval(src->p[i + 1]) * 16 + hexval(src->p[i + 2]));
      i += 2;
    }
    if (c != '\n' && c != '\r' && c != ' ' && c != '+')
      dst[n++] = c;
  }
  dst[n] = '\0';
  return n;
}

static void http_handler(struct http_conn *conn, const struct http_msg *msg, void *arg)
{
  struct pl key, pin, pass;
  char b64[1024], out[64];
  uint8_t json[768];
  size_t len = sizeof(json), olen = sizeof(out);
  const struct account *acc;
  (void)arg;

  if (pl_strcmp(&msg->path, BALANCE_PATH)) {
    http_ereply(conn, 404, "Not Found");
    return;
  }
  if (re_regex(msg->prm.p, msg->prm.l, "key=[^&]+", &key)
      && (!msg->mb || re_regex((char *)mbuf_buf(msg->mb), mbuf_get_left(msg->mb),
                               "key=[^&]+", &key))) {
    http_ereply(conn, 400, "Bad Request");
    return;
  }
  if (base64_decode(b64, url_decode(&key, b64, sizeof(b64)), json, &len)
      || re_regex((char *)json, len, "pin:'[^']*',password:'[^']*'", &pin, &pass)) {
    http_ereply(conn, 400, "Bad Request");
    return;
  }
  acc = account_find(&pin);
  if (!acc || pl_strcmp(&pass, acc->pass)) {
    http_ereply(conn, 403, "Forbidden");
    return;
  }
  base64_encode((uint8_t *)acc->balance, strlen(acc->balance), out, &olen);
  http_creply(conn, 200, "OK", "text/plain", "%b", out, olen);
}

static void signal_handler(int sig)
{
  (void)sig;
  re_cancel();
}

int main(int argc, char *argv[])
{
  struct sip_lsnr *lsnr = NULL;
  struct http_sock *http = NULL;
  struct sa haddr;
  int err;

  if (argc < 4) {
    re_fprintf(stderr, "usage: %s SIP_PORT HTTP_PORT ACCOUNTS [ANSWER_MS]\n", argv[0]);
    return 2;
  }
  if (argc > 4)
    answer_ms = (uint32_t)atoi(argv[4]);
  err = libre_init();
  if (!err)
    err = load_accounts(argv[3]);
  re_snprintf(nonce, sizeof(nonce), "%08x%08x%08x%08x", rand_u32(), rand_u32(), rand_u32(),
              rand_u32());
  sa_set_str(&laddr, "127.0.0.1", (uint16_t)atoi(argv[1]));
  sa_set_str(&haddr, "127.0.0.1", (uint16_t)atoi(argv[2]));
  if (!err)
    err = sip_alloc(&sip, NULL, 32, 32, 32, "operator stand-in", NULL, NULL);
  if (!err)
    err = sip_transp_add(sip, SIP_TRANSP_UDP, &laddr);
  if (!err)
    err = sip_transp_laddr(sip, &laddr, SIP_TRANSP_UDP, NULL);
  if (!err)
    err = sip_listen(&lsnr, sip, true, request_handler, NULL);
  if (!err)
    err = sipsess_listen(&sess_sock, sip, 32, conn_handler, NULL);
  if (!err)
    err = http_listen(&http, &haddr, http_handler, NULL);
  if (!err)
    err = tcp_sock_local_get(http_sock_tcp(http), &haddr);
  if (err) {
    re_fprintf(stderr, "server: %m\n", err);
    return 1;
  }
  re_printf("sip %u http %u\n", sa_port(&laddr), sa_port(&haddr));
  fflush(stdout);
  re_main(signal_handler);

  list_flush(&calls);
  mem_deref(http);
  mem_deref(sess_sock);
  mem_deref(lsnr);
  sip_close(sip, true);
  mem_deref(sip);
  libre_close();
  return 0;
}
