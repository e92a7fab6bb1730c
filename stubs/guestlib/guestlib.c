/*
 * Stand-in for VMware's guest SDK (libguestlib.so.0), which answers only inside a VMware guest.
 * It exports the nine VMGuestLib_* functions that VmwareGuestLib binds; their figures come from
 * the text file named by VMGUESTLIB_STATE, one "<name> <value>" a line, read by OpenHandle and
 * again by each UpdateInfo. Every function returns 0 on success.
 * Install: gcc -shared -fPIC -o /usr/lib/libguestlib.so.0 stubs/guestlib/guestlib.c
 */
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum { OK = 0, ERR_OTHER = 1, ERR_NOT_AVAILABLE = 4, ERR_MEMORY = 6, ERR_INVALID_ARG = 9 };

static const char *NAMES[] = { "ElapsedMs", "CpuStolenMs", "MemOverheadMB", "MemSwappedMB",
		"HostMemUsedMB", "HostMemPhysMB" };
#define COUNT (sizeof(NAMES) / sizeof(NAMES[0]))

typedef struct {
	int present[COUNT];
	uint64_t value[COUNT];
} state;

/* Reads the whole file; the sample changes only when it can be read. */
static int readState(state *s) {
	const char *path = getenv("VMGUESTLIB_STATE");
	FILE *f = path ? fopen(path, "r") : NULL;
	if (!f) {
		return ERR_OTHER;
	}
	state next = { 0 };
	char name[64];
	unsigned long long value;
	while (fscanf(f, "%63s %llu", name, &value) == 2) {
		for (size_t i = 0; i < COUNT; i++) {
			if (strcmp(name, NAMES[i]) == 0) {
				next.present[i] = 1;
				next.value[i] = value;
			}
		}
	}
	fclose(f);
	*s = next;
	return OK;
}

static int get(void *handle, int i, void *out, size_t size) {
	state *s = handle;
	if (!s || !out) {
		return ERR_INVALID_ARG;
	}
	if (!s->present[i]) {
		return ERR_NOT_AVAILABLE;
	}
	if (size == sizeof(uint64_t)) {
		*(uint64_t *) out = s->value[i];
	} else {
		*(uint32_t *) out = (uint32_t) s->value[i];
	}
	return OK;
}

int VMGuestLib_OpenHandle(void **handle) {
	state *s = malloc(sizeof(state));
	if (!s) {
		return ERR_MEMORY;
	}
	int rc = readState(s);
	if (rc != OK) {
		free(s);
		return rc;
	}
	*handle = s;
	return OK;
}

int VMGuestLib_CloseHandle(void *handle) {
	free(handle);
	return OK;
}

int VMGuestLib_UpdateInfo(void *handle) {
	return handle ? readState(handle) : ERR_INVALID_ARG;
}

int VMGuestLib_GetElapsedMs(void *h, uint64_t *out) { return get(h, 0, out, sizeof *out); }
int VMGuestLib_GetCpuStolenMs(void *h, uint64_t *out) { return get(h, 1, out, sizeof *out); }
int VMGuestLib_GetMemOverheadMB(void *h, uint32_t *out) { return get(h, 2, out, sizeof *out); }
int VMGuestLib_GetMemSwappedMB(void *h, uint32_t *out) { return get(h, 3, out, sizeof *out); }
int VMGuestLib_GetHostMemUsedMB(void *h, uint32_t *out) { return get(h, 4, out, sizeof *out); }
int VMGuestLib_GetHostMemPhysMB(void *h, uint32_t *out) { return get(h, 5, out, sizeof *out); }
