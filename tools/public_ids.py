#!/usr/bin/env python3
"""Keeps aapt's resource ids equal to those of src/main/java/com/cyvolio/miner/R.java.

  public_ids.py write AAPT_P_OUT PUBLIC_XML   pins every resource that R.java names to R.java's id
  public_ids.py check AAPT_P_OUT              fails when a resource's id differs from R.java's

AAPT_P_OUT is what `aapt package ... -P FILE` writes: one <public type name id> per resource.
"""
import re, sys

R_JAVA = "src/main/java/com/cyvolio/miner/R.java"


def r_java_ids():
    ids, kind = {}, None
    for line in open(R_JAVA, encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            kind = m.group(1)
        m = re.match(r"\s*public static final int (\w+) = (\d+);", line)
        if m and kind != "styleable":
            ids[(kind, m.group(1))] = int(m.group(2))
    return ids


def aapt_ids(path):
    return [(t, n, int(i, 16)) for t, n, i in
            re.findall(r'<public type="([^"]+)" name="([^"]+)" id="(0x[0-9a-f]+)"', open(path).read())]


def main():
    mode, found = sys.argv[1], aapt_ids(sys.argv[2])
    wanted = r_java_ids()
    pinned = [(t, n, wanted[(t, n.replace(".", "_"))]) for t, n, _ in found
              if (t, n.replace(".", "_")) in wanted]
    if mode == "write":
        with open(sys.argv[3], "w") as out:
            out.write("<resources>\n")
            for t, n, i in pinned:
                if t == "id":
                    out.write('  <item type="id" name="%s"/>\n' % n)
                out.write('  <public type="%s" name="%s" id="0x%08x"/>\n' % (t, n, i))
            out.write("</resources>\n")
        return 0
    given = {(t, n): i for t, n, i in found}
    wrong = ["%s/%s: aapt 0x%08x, R.java 0x%08x" % (t, n, given[(t, n)], i)
             for t, n, i in pinned if given[(t, n)] != i]
    for w in wrong:
        print("resource id differs from R.java:", w, file=sys.stderr)
    return 1 if wrong else 0


sys.exit(main())
