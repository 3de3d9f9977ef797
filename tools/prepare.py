#!/usr/bin/env python3
"""Prepares what Maven cannot: resolves the Android library (AAR) tree of tools/aar-pom.xml, merges the
libraries' classes into build/android-libs.jar, links the app's and the libraries' resources with aapt
(build/resources.ap_, the R classes in build/gen) and writes Robolectric's test_config.properties.
Run from the project root: python3 tools/prepare.py"""
import os, re, subprocess, sys, zipfile
from xml.etree import ElementTree as ET

ET.register_namespace("android", "http://schemas.android.com/apk/res/android")

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
B = os.path.join(ROOT, "build")
M2 = os.path.expanduser("~/.m2/repository")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
# Declared in pom.xml itself, at the versions it names.
SKIP = re.compile(r"^(org\.jetbrains\.kotlin:|org\.jetbrains\.kotlinx:kotlinx-coroutines|junit:)")


def mvn(*args):
    subprocess.run(["mvn", "-q", "-B", *args], check=True, cwd=ROOT)


def vkey(v):
    return [(0, int(x), "") if x.isdigit() else (1, 0, x) for x in re.split(r"[.\-]", v)]


def resolve():
    """Every artifact of the tree at the highest version seen, with the type its POM declares."""
    tree = os.path.join(B, "tree.txt")
    mvn("-f", "tools/aar-pom.xml", "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree",
        "-Dverbose", "-DoutputFile=" + tree)
    best = {}
    for g, a, v in re.findall(r"([\w.\-]+):([\w.\-]+):(?:jar|aar):([\w.\-]+):\w+", open(tree).read()):
        if (g, a) not in best or vkey(v) > vkey(best[(g, a)]):
            best[(g, a)] = v
    arts = []
    for (g, a), v in sorted(best.items()):
        if SKIP.match(g + ":" + a):
            continue
        pom = os.path.join(M2, g.replace(".", "/"), a, v, f"{a}-{v}.pom")
        if not os.path.exists(pom):
            mvn("org.apache.maven.plugins:maven-dependency-plugin:3.8.1:get", f"-Dartifact={g}:{a}:{v}:pom", "-Dtransitive=false")
        m = re.search(r"<packaging>(\w+)</packaging>", open(pom).read())
        kind = m.group(1) if m else "jar"
        if kind in ("jar", "aar", "bundle"):
            arts.append((g, a, v, "jar" if kind == "bundle" else kind))
    deps = "".join(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>{t}</type>"
                   "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>\n"
                   for g, a, v, t in arts)
    with open(os.path.join(B, "libs-pom.xml"), "w") as f:
        f.write('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion><groupId>x</groupId>'
                f'<artifactId>libs</artifactId><version>1</version><packaging>pom</packaging><dependencies>\n{deps}</dependencies></project>\n')
    mvn("-f", "build/libs-pom.xml", "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies",
        "-DoutputDirectory=" + os.path.join(B, "libs"))
    return [os.path.join(B, "libs", f"{a}-{v}.{t}") for g, a, v, t in arts]


def fix_res(text):
    """aapt v1 rejects the short id form and android:lStar of current AARs."""
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    return re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)


def unpack(files):
    """Merges classes into one jar; unpacks each AAR's res/ and R.txt; collects library activities."""
    out = zipfile.ZipFile(os.path.join(B, "android-libs.jar"), "w", zipfile.ZIP_DEFLATED)
    seen, libs, activities = set(), [], []

    def merge(z):
        for n in z.namelist():
            if n in seen or n.endswith("/") or re.match(r"META-INF/.*\.(SF|RSA|DSA)$", n) or n == "META-INF/MANIFEST.MF":
                continue
            seen.add(n)
            out.writestr(n, z.read(n))

    for path in files:
        with zipfile.ZipFile(path) as z:
            if not path.endswith(".aar"):
                merge(z)
                continue
            name = os.path.basename(path)[:-4]
            for n in z.namelist():
                if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar")):
                    merge(zipfile.ZipFile(z.open(n)))
                elif n.startswith("res/") and not n.endswith("/"):
                    dest = os.path.join(B, "aar", name, n)
                    os.makedirs(os.path.dirname(dest), exist_ok=True)
                    data = z.read(n)
                    with open(dest, "wb") as f:
                        f.write(fix_res(data.decode()).encode() if n.endswith(".xml") else data)
            man = ET.fromstring(z.read("AndroidManifest.xml"))
            rtxt = z.read("R.txt").decode() if "R.txt" in z.namelist() else ""
            libs.append((man.get("package"), os.path.join(B, "aar", name, "res"), rtxt))
            app = man.find("application")
            if app is not None:
                activities += [ET.tostring(e).decode() for e in app.findall("activity")]
    out.close()
    return libs, activities


def link(libs, activities):
    """aapt links app and library resources; the R classes follow the linked ids."""
    man = open(os.path.join(ROOT, "src/main/AndroidManifest.xml")).read()
    acts = "".join(re.sub(r"\sxmlns:android=\"[^\"]*\"", "", a) for a in activities)
    with open(os.path.join(B, "AndroidManifest.xml"), "w") as f:
        f.write(man.replace("</application>", acts + "</application>", 1))
    gen = os.path.join(B, "gen")
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "--no-crunch", "-M", os.path.join(B, "AndroidManifest.xml"),
           "-I", FRAMEWORK, "-S", os.path.join(ROOT, "src/main/res")]
    for _, res, _ in libs:
        if os.path.isdir(res):
            cmd += ["-S", res]
    cmd += ["-F", os.path.join(B, "resources.ap_"), "-J", os.path.join(B, "aapt-r"), "--output-text-symbols", B]
    os.makedirs(os.path.join(B, "aapt-r"), exist_ok=True)
    subprocess.run(cmd, check=True)
    app_rtxt = open(os.path.join(B, "R.txt")).read()
    ids = {}
    for line in app_rtxt.splitlines():
        t, cls, name, val = line.split(" ", 3)
        ids[(cls, name)] = (t, val)
    packages = {"com.example.suchi": app_rtxt}
    for pkg, _, rtxt in libs:
        packages[pkg] = packages.get(pkg, "") + rtxt
    for pkg, rtxt in packages.items():
        classes = {}
        for line in rtxt.splitlines():
            if line.strip():
                _, cls, name, _ = line.split(" ", 3)
                if (cls, name) in ids:
                    t, val = ids[(cls, name)]
                    val = val.replace("{", "{ ").replace("}", " }") if t == "int[]" else val
                    classes.setdefault(cls, {})[name] = f"public static final {t} {name} = {val};"
        src = f"package {pkg};\npublic final class R {{\n" + "".join(
            f"public static final class {c} {{\n" + "\n".join(f.values()) + "\n}\n" for c, f in classes.items()) + "}\n"
        d = os.path.join(gen, *pkg.split("."))
        os.makedirs(d, exist_ok=True)
        with open(os.path.join(d, "R.java"), "w") as f:
            f.write(src)


def main():
    os.makedirs(B, exist_ok=True)
    libs, activities = unpack(resolve())
    link(libs, activities)
    props = os.path.join(B, "test-res/com/android/tools/test_config.properties")
    os.makedirs(os.path.dirname(props), exist_ok=True)
    with open(props, "w") as f:
        f.write(f"android_merged_manifest={B}/AndroidManifest.xml\nandroid_resource_apk={B}/resources.ap_\n"
                "android_custom_package=com.example.suchi\n")


if __name__ == "__main__":
    sys.exit(main())
