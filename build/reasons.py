#!/usr/bin/env python3
# Annotates build/excluded.txt with what each file lacks. Args: <compile log of a build with every file in> <excluded.txt>
# [class path file from `mvn dependency:build-classpath -Dmdep.outputFile=target/cp.txt`]
import re, sys, collections
log, excl = sys.argv[1], sys.argv[2]
unres = collections.defaultdict(list); other = {}
pat = re.compile(r"target/main-src/(\S+?\.(?:kt|java))(?::\s*\(\d+, \d+\)|:\[\d+,\d+\])\s*(.*)")
for line in open(log, errors="replace"):
    m = pat.search(line)
    if not m: continue
    f, msg = m.group(1), m.group(2).strip()
    u = re.search(r"Unresolved reference '?([\w.]+)'?|cannot find symbol|package ([\w.]+) does not exist", msg)
    if u and (u.group(1) or u.group(2)):
        n = u.group(1) or u.group(2)
        if n not in unres[f]: unres[f].append(n)
    elif f not in other:
        other[f] = msg[:90]
out = []
for line in open(excl):
    p = re.sub(r"\s*#.*", "", line).strip()
    if not p: continue
    if unres.get(p): why = "needs " + ", ".join(unres[p][:4])
    elif p in other: why = other[p]
    else: why = "uses files that are left out"
    out.append(f"{p}  # {why}")
open(excl, "w").write("\n".join(out) + "\n")
# second pass: for files without a Kotlin reason (javac did not get to them), name the imports that nothing provides
import os, zipfile, subprocess
root = os.getcwd()
known = set()
for d, _, fs in os.walk(os.path.join(root, "target/classes")):
    for n in fs:
        if n.endswith(".class"):
            known.add(os.path.relpath(os.path.join(d, n), os.path.join(root, "target/classes"))[:-6].replace("/", ".").split("$")[0])
cpf = sys.argv[3] if len(sys.argv) > 3 else "target/cp.txt"
cp = open(cpf).read().strip().split(":") if os.path.exists(cpf) else []
for j in cp:
    if j.endswith(".jar") and os.path.exists(j):
        for n in zipfile.ZipFile(j).namelist():
            if n.endswith(".class"): known.add(n[:-6].replace("/", ".").split("$")[0])
pkgs = {k.rsplit(".", 1)[0] for k in known}
lines = open(excl).read().splitlines(); out = []
for line in lines:
    p, _, why = line.partition("  # ")
    if why == "uses files that are left out":
        src = os.path.join(root, "src/main/java", p)
        miss = []
        for imp in re.findall(r"^import (?:static )?([\w.]+)", open(src, errors="replace").read(), re.M):
            imp = imp.rstrip("."); parts = imp.split(".")
            if not imp or imp.startswith(("java.", "javax.", "jdk.", "sun.")): continue
            if any(".".join(parts[:i]) in known for i in range(2, len(parts) + 1)): continue
            if imp in pkgs or imp.rsplit(".", 1)[0] in pkgs and imp[0].islower() and imp.split(".")[-1][0].islower(): continue
            miss.append(imp.split(".")[-1] if imp.split(".")[-1][0].isupper() else imp)
        if miss: why = "needs " + ", ".join(miss[:4])
    out.append(f"{p}  # {why}")
open(excl, "w").write("\n".join(out) + "\n")
